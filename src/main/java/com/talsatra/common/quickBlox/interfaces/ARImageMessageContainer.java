package com.talsatra.common.quickBlox.interfaces;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;

import java.util.Comparator;

/**
 * allows to display image message in AR view
 *
 */
public interface ARImageMessageContainer
{
	/**
	 * get the image message
	 *
	 * @return image message
	 */
	public AbsChatMessage getChatMessage();

	/**
	 * Shared comparator instance; it holds no state.
	 */
	public static SendTimeComparator SEND_TIME_COMPARATOR = new SendTimeComparator();

	/**
	 * compare by send time of the contained messages
	 *
	 */
	public class SendTimeComparator implements Comparator<ARImageMessageContainer>
	{
		public int compare(ARImageMessageContainer container1, ARImageMessageContainer container2)
		{
			// Containers take the ordering of their contained messages under
			// ImageChatMessage.msSendTimeComparator.
			return ImageChatMessage.msSendTimeComparator.compare(container1.getChatMessage(), container2.getChatMessage());
		}
	}

	public String getMarkerImageLocation();

    public boolean hasAnnotationsInfo();
}
