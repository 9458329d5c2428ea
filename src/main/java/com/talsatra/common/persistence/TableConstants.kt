package com.talsatra.common.persistence

/**
 * SQLite type names used in table column definitions.
 */
const val INT_TYPE = "INTEGER" // Database Type for a int

const val REAL_TYPE = "REAL"  // Database Type for a float

const val TEXT_TYPE = "TEXT"  // Database Type for a string
