/*
 * Contract for entities that expose the user's initials string.
 */
package com.renvevex.libballyhooj.model;

public interface HasUserInitials
{
	String getUserInitials();
}
