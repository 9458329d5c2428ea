/*
 * Describes a resource by its id, creation time, MIME type and URL.
 */
package com.renvevex.libballyhooj.client.models

data class ResourceInfo(
  val id: String,
  val createdAt: Double,
  val mimeType: String,
  val url: String,
)
