package app.qr

/**
 * A square QR module grid without its quiet zone, read row-major: matrix[y][x] is true for a dark
 * module.
 */
class QrMatrix(private val rows: Array<BooleanArray>) {

    val size: Int get() = rows.size

    operator fun get(y: Int): BooleanArray = rows[y]
}
