/*
 * Static helpers for Android text: measuring and validating strings, adding bold, underline and
 * highlight spans, and turning phone numbers, emails and URLs in a TextView into tappable links.
 * The link path runs from initTextAndApplyMarking to applyMarking, which parses HTML and then runs
 * phone, email and URL passes through searchAndMarkRegex. That method adjusts and validates each
 * match and attaches a GoToGenericSpan, which opens the matching app on tap. The spanBoldText
 * overloads all feed into the list-based version, and the byte helpers convert in UTF-8 both ways.
 */
package com.talsatra.common.utils;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

	private static final int MIN_PHONE_NUMBER_LENGTH = 5;
	public static final String STRING_FORMAT_PLACEHOLDER = "%s";

	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile
			("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{1,6}$", Pattern.CASE_INSENSITIVE);
	public static final Pattern VALID_URL_ADDRESS_REGEX = Pattern
			.compile("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern
					.DOTALL);

	/**
	 * Returns the width of the widest line, measuring each newline-separated line on its own. For
	 * "ab\ncdef" the result is the width of "cdef"; an empty string gives 0.
	 */
	public static float getTextWidth(Paint paint, String text) {
		String[] lines = text.split("\n");
		float width = 0;
		for(String line : lines) {
			float pixels = paint.measureText(line);
			if(pixels > width) {
				width = pixels;
			}
		}
		return width;
	}

	public enum GoToType {
		URL, EMAIL, PHONE
	}

	/**
	 * Only the last laid-out line is checked for ellipsis, and the result is false until the view
	 * has a layout.
	 */
	public static boolean isTextEllipsized(TextView textView) {
		final Layout layout = textView.getLayout();
		if (layout != null) {
			final int lines = layout.getLineCount();
			if (lines > 0) {
				final int ellipsisCount = layout.getEllipsisCount(lines - 1);
				return ellipsisCount > 0;
			}
		}
		return false;
	}

	/**
	 * @param emailAddress - the email address in question
	 * @return - true if email address is valid, false - otherwise
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
		Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailAddress);
		return matcher.find();
	}

	public static boolean isValidPhoneNumber(String phoneNumber) {
		// matches() requires the whole string to be a phone pattern, not just to contain one.
		return Patterns.PHONE.matcher(phoneNumber).matches();
	}

	/**
	 * @param str string from which we will remove all non-digits
	 * @return - string, containing all digits, from given string
	 */
	public static String removeAllNonDigitCharactersFromString(String str){
		return str.replaceAll("\\D", "");
	}

	/**
	 * Strips zeros only from strings made entirely of digits, so "0042" becomes "42", "000"
	 * becomes "", and "0a1" is returned unchanged.
	 */
	public static String removeLeadingZerosFromNumericString(String str){
		if(Pattern.compile("^\\d+$").matcher(str).matches())
			return str.replaceAll("^0+", "");
		return str;
	}

	/**
	 * @param editTexts - all edit texts in question
	 * @return - true if user filled mandatory text fields, otherwise false
	 */
	public static boolean validateEditTextsAreFilled(EditText... editTexts) {
		// Whitespace-only text counts as empty, and calling with no fields returns true.
		for (EditText editText : editTexts) {
			String cardHolder = editText.getText().toString().trim();
			if (cardHolder.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public static SpannableString buildBackgroundColorSpan
			(String initStr, String strToHighlight, int color) {
		final String initStrCopy = initStr;
		return buildBackgroundColorSpanWithExistingSpannable(initStrCopy, strToHighlight, color,
		                                                     new SpannableString(initStr));
	}

	public static SpannableString buildBackgroundColorSpanWithExistingSpannable
			(String initStr, String strToHighlight, int color, SpannableString spannable) {
		final String initStrCopy = initStr;

		// Uppercasing both strings makes the search case-insensitive, and the spans are placed at
		// the indexes found in the uppercased copy.
		String capInitStr = initStrCopy.toUpperCase();
		String capStrToHighlight = strToHighlight.toUpperCase();

		// An empty highlight would match at the same index forever
		if (capStrToHighlight.isEmpty()) {
			return spannable;
		}

		int start = capInitStr.indexOf(capStrToHighlight);
		while (start != -1) {
			try {
				spannable.setSpan(new BackgroundColorSpan(color), start,
				                  start + strToHighlight.length(),
				                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes after the end of the current match, so overlapping
				// occurrences are skipped: in "aaa" with "aa", only index 0 is highlighted.
				start = capInitStr.indexOf(capStrToHighlight, start + strToHighlight.length());
			} catch (Exception ex) {
				// Any exception from setSpan ends the search, and the spans already added are
				// kept.
				start = -1;

			}
		}

		return spannable;
	}

	/**
	 * Each pair is a start index and a length. A negative start, which is what indexOf gives for a
	 * missing substring, is skipped. INCLUSIVE_EXCLUSIVE means text inserted at the start of a
	 * span joins that span.
	 */
	public static SpannableString spanBoldText(List<Pair<Integer, Integer>> boldIndexes,
	                                           boolean shouldUnderline, String str) {
		SpannableString spannableString = new SpannableString(str);
		for (Pair<Integer, Integer> boldIndex : boldIndexes) {
			int start = boldIndex.first;
			int lengthForBold = boldIndex.second;
			if(start < 0) continue;
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start
					+ lengthForBold, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (shouldUnderline) {
				spannableString.setSpan(new UnderlineSpan(), start, start + lengthForBold,
				                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	public static SpannableString spanBoldText(int indexStart, int lengthForBold, String str) {
		return spanBoldText(Collections.singletonList(new Pair<>(indexStart, lengthForBold)),
		                    false, str);
	}

	public static SpannableString spanBoldUnderlineText(int indexStart, int lengthForBold, String str) {
		return spanBoldText(Collections.singletonList(new Pair<>(indexStart, lengthForBold)),
		                    true, str);
	}

	/**
	 * Only the first occurrence of each substring is bolded. For "Hello world" with "world", the
	 * flat array is [6, 5]; a missing substring yields -1 and is skipped later.
	 */
	public static SpannableString spanBoldText(String str, String... strToBoldNUnderline) {
		Integer[] boldIndexes = new Integer[strToBoldNUnderline.length * 2];
		int startIndex;
		String strToBold;
		for (int i = 0; i < strToBoldNUnderline.length; i++) {
			strToBold =  strToBoldNUnderline[i];
			startIndex = str.indexOf(strToBold);
			boldIndexes[2 * i] = startIndex;
			boldIndexes[2 * i + 1] = strToBold.length();
		}

		return spanBoldText(str, boldIndexes);
	}

	public static SpannableString spanBoldText(String str, Integer... boldIndexes) {
		// The arguments are a flat list of start and length pairs, such as (0, 5, 6, 5), so an odd
		// count cannot form pairs and throws.
		if(boldIndexes.length % 2 != 0) {
			throw new RuntimeException("Bold span indexes incorrect, should contain even count of bold indexes for pairs");
		}
		List<Pair<Integer, Integer>> pairIndexes = new ArrayList<>();
		for(int i = 0; i < boldIndexes.length; i+=2) {
			pairIndexes.add(new Pair<>(boldIndexes[i], boldIndexes[i+1]));
		}
		return spanBoldText(pairIndexes, false, str);
	}

	public static void setEditTextColorAndTypeFace(TextView editText, int colorRes,
	                                               String fontPath, int style) {
		// The value goes straight to setTextColor as a color int, and 0 leaves the current color
		// in place.
		if (colorRes != 0) {
			editText.setTextColor(colorRes);
		}
		if (!android.text.TextUtils.isEmpty(fontPath)) {
			// fontPath is passed to Typeface.create as a family name.
			editText.setTypeface(Typeface.create(fontPath, style));
		}
	}

	public static void initTextAndApplyMarking(TextView textView,
	                                           SpannableString text) {
		// The marking has to be built before the text is set, because setSpannableToTextView
		// installs the finished spannable.
		SpannableString spannableString = applyMarking(textView, text);
		setSpannableToTextView(textView, spannableString);
	}

	public static void setSpannableToTextView(TextView textView, SpannableString spannableString) {
		textView.setText(spannableString);
		// Without LinkMovementMethod, the ClickableSpans would not receive taps.
		textView.setMovementMethod(new LinkMovementMethod());
	}

	public static SpannableString applyMarking(TextView textView, SpannableString incomeSpannableString) {
		textView.setLinkTextColor(ResourcesManager.getColor(R.color.black));
		// The incoming spannable is reduced to its string and re-parsed as HTML, so spans it
		// already carried are lost and only HTML markup is kept. The phone, email and URL passes
		// then add spans to the same object, so their ranges may overlap.
		SpannableString spannableString = new SpannableString(
				Html.fromHtml(incomeSpannableString.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV));
		spannableString = searchAndMarkRegex(Patterns.PHONE.matcher(spannableString),
		                                     spannableString, GoToType.PHONE);
		spannableString = searchAndMarkRegex(Patterns.EMAIL_ADDRESS.matcher(spannableString),
		                                     spannableString, GoToType.EMAIL);

		spannableString = searchAndMarkRegex(Patterns.WEB_URL.matcher(spannableString),
		                                     spannableString, GoToType.URL);
		return spannableString;
	}

	private static SpannableString searchAndMarkRegex(Matcher matcher,
	                                                  SpannableString spannableString,
	                                                  GoToType goToType) {
		int start, end;
		String info;
		// The span covers the raw match range, while the span's target holds the adjusted text,
		// which can differ for URLs.
		while (matcher.find()) {
			info = matcher.group();
			info = adjustInfoIfNeeded(info, goToType);
			if (!isValidInfo(info, goToType)) {
				continue;
			}
			start = matcher.start();
			end = matcher.end();
			GoToGenericSpan clickableNumber = new GoToGenericSpan(info, goToType);
			spannableString.setSpan(clickableNumber, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * Prefixes URLs that start with "www." and have no scheme with "https://",
	 * so they pass URL validation.
	 */
	private static String adjustInfoIfNeeded(String info, GoToType goToType) {
		if (goToType == GoToType.URL && StringUtils.startsWithAny(info, "www.") &&
				!StringUtils.startsWithAny(info, "http:", "https:")) {
			info = "https://" + info;
		}
		return info;
	}

	private static boolean isValidInfo(String info, GoToType goToType) {
		if (android.text.TextUtils.isEmpty(info)) {
			return false;
		}
		// A phone match needs at least 5 characters, separators included, and emails are always
		// accepted. Any other match, including a shorter phone match, passes only if
		// URLUtil.isValidUrl accepts it.
		return ((goToType == GoToType.PHONE) && info.length() >= MIN_PHONE_NUMBER_LENGTH) ||
				goToType == GoToType.EMAIL || URLUtil.isValidUrl(info);
	}

	/**
	 * A tappable span that stores the target text and its kind; onClick sends the tap to the
	 * matching handler.
	 */
	private static class GoToGenericSpan extends ClickableSpan {
		String info;
		GoToType type;

		private GoToGenericSpan(String info, GoToType type) {
			this.info = info;
			this.type = type;
		}

		private void goToUrl(View view) {
			// Adding the prefix rewrites the info field itself, so later taps reuse the prefixed
			// value.
			if (!StringUtils.startsWithAny(info, "http:", "https:")) {
				info = "https://" + info;
			}
			Uri webpage = Uri.parse(info);
			Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
			view.getContext().startActivity(webIntent);
		}

		private void goToEmail(View view) {
			// Uri.fromParts builds the mailto address, and the intent is wrapped in a chooser
			// titled with the send_email string.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
			                                Uri.fromParts("mailto", info, null));
			view.getContext().startActivity(Intent.createChooser
					                                (emailIntent, view.getResources().getString(R.string.send_email)));
		}

		private void goToPhone(View view) {
			// ACTION_DIAL opens the dialer with the number filled in, without placing the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info));
			view.getContext().startActivity(intent);
		}

		@Override
		public void onClick(View view) {
			switch (type) {
				case URL:
					goToUrl(view);
					break;
				case EMAIL:
					goToEmail(view);
					break;
				case PHONE:
					goToPhone(view);
					break;
				default:
					break;
			}
		}

	}

	public static boolean equalsEmptyIfNull(CharSequence lhs, CharSequence rhs) {
		// null and "" are treated as equal here, while any other pair is compared by content.
		if(android.text.TextUtils.isEmpty(lhs) && android.text.TextUtils.isEmpty(rhs)){
			return true;
		}
		return android.text.TextUtils.equals(lhs, rhs);
	}

	public static byte[] convertStringToBytes(String str) {
		// Encoding and decoding both use UTF-8, so a String survives a round trip through these
		// two methods.
		return str.getBytes(DEFAULT_CHARSET);
	}

	public static String convertBytesToString(byte[] bytes) {
		return new String(bytes, DEFAULT_CHARSET);
	}

}
