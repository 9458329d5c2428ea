/*
 * Contract for entities that expose an avatar color string.
 */
package com.renvevex.libballyhooj.model;

interface HasAvatarColor
{
	String getAvatarColor();
}
