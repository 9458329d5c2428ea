/*
 * Declares a callback for reporting that a chat image could not be found.
 */
package com.talsatra.common.adapters;

public class AbsChatAdapter
{
    public interface ImageNotFoundExceptionListener
    {
        void imageNotFoundException();
    }
}
