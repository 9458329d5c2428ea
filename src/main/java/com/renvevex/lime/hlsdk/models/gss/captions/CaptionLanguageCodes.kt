/*
 * Maps each caption language tag, in language-region form, to the string resource holding its
 * display name. LiveCaptionsStateManager.getEnabledLanguages filters this map by the codes the
 * server reports as supported, so only tags listed here are offered by that method.
 */
package com.renvevex.lime.hlsdk.models.gss.captions

import com.renvevex.lime.hlsdk.R

/**
 * Keys must match the server's codes exactly, including case, because the filter compares them
 * with contains. A supported code missing here is dropped, and an entry here that the server does
 * not list stays hidden. mapOf keeps insertion order, so the filtered result lists languages in
 * this order.
 */
val languageCodesMap = mapOf(
        "de-DE" to R.string.de_DE,
        "en-US" to R.string.en_US,
        "en-AU" to R.string.en_AU,
        "en-GB" to R.string.en_GB,
        "fr-FR" to R.string.fr_FR,
        "es-ES" to R.string.es_ES,
        "it-IT" to R.string.it_IT,
        "pt-BR" to R.string.pt_BR,
        "pt-PT" to R.string.pt_PT,
        "zh-CN" to R.string.zh_CN,
        "zh-TW" to R.string.zh_TW,
        "ja-JP" to R.string.ja_JP,
        "ko-KR" to R.string.ko_KR,
        "ru-RU" to R.string.ru_RU,
        "ar-SA" to R.string.ar_SA,
        "nl-NL" to R.string.nl_NL,
        "sv-SE" to R.string.sv_SE,
        "no-NO" to R.string.no_NO,
        "da-DK" to R.string.da_DK,
        "fi-FI" to R.string.fi_FI,
        "pl-PL" to R.string.pl_PL,
        "cs-CZ" to R.string.cs_CZ,
        "tr-TR" to R.string.tr_TR,
        "el-GR" to R.string.el_GR,
        "he-IL" to R.string.he_IL,
        "hu-HU" to R.string.hu_HU,
        "th-TH" to R.string.th_TH,
        "vi-VN" to R.string.vi_VN,
        "id-ID" to R.string.id_ID,
        "ms-MY" to R.string.ms_MY,
        "hi-IN" to R.string.hi_IN,
        "bn-BD" to R.string.bn_BD,
        "ta-IN" to R.string.ta_IN,
        "ur-PK" to R.string.ur_PK,
        "fa-IR" to R.string.fa_IR,
        "uk-UA" to R.string.uk_UA,
        "ro-RO" to R.string.ro_RO,
        "bg-BG" to R.string.bg_BG,
        "hr-HR" to R.string.hr_HR,
        "sr-RS" to R.string.sr_RS,
        "sk-SK" to R.string.sk_SK
)
