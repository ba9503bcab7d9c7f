package app.util

/**
 * Puts a number between two strings, e.g. wrap(1280, "GL error ", " got") is "GL error 1280 got".
 */
fun wrap(number: Int, prefix: String, suffix: String): String = prefix + number + suffix

fun concat(first: String, second: String, third: String): String = first + second + third
