/*
 * Maps each server to its id, as a reusable function object.
 */
package app.servers.ui

import com.norviro.app.data.model.Server

object ServerIdSelector : (Server) -> String {
    override fun invoke(server: Server): String {
        return server.id
    }
}
