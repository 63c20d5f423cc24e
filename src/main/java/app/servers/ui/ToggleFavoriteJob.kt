package app.servers.ui

import app.prefs.setFavorites
import com.norviro.app.data.model.Server

internal suspend fun toggleFavorite(viewModel: ServersViewModel, server: Server) {
    // This edits a copy. uiState favorites change only when favoriteServersFlow emits the saved set.
    val current = viewModel.uiState.value.favorites.toMutableSet()
    if (server.id in current) current.remove(server.id) else current.add(server.id)
    viewModel.settingsRepository.setFavorites(current)
}
