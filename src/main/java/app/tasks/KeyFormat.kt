package app.tasks

/** Groups a key's digits by four for display: "1234567890123456" → "1234-5678-9012-3456". */
fun formatKey(digits: String): String = digits.chunked(4).joinToString("-")

/** The characters a typed or pasted key may carry between its digit groups. */
fun isKeySeparator(c: Char): Boolean = c == '-' || c.isWhitespace()
