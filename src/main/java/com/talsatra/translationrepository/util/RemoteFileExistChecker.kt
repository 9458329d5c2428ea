package com.talsatra.translationrepository.util

/**
 * HTTP status code for Not Found.
 */
private const val HTTP_NOT_FOUND_ERROR = 404
