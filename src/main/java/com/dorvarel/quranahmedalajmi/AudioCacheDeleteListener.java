package com.dorvarel.quranahmedalajmi;

/**
 * Passed to FileDeleteTask when a merged cache file is deleted. The result is ignored.
 */
final class AudioCacheDeleteListener implements FileDeleteTask.DeleteListener {

    final AudioCacheService service;
    final String path;

    AudioCacheDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {
        // Nothing to do after the merged cache file is removed.
    }
}
