/*
 * A kind of refresh notice holding one message; equality compares that message.
 */
package app.servers.ui

data class Failure(val message: String) : RefreshNotice(0)
