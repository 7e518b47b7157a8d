/*
 * Delete-completion callback that mergeLoaded passes to FileDeleter, holding the service and the
 * absolute path of the merged cache file.
 */
package com.normerio.Maroon5MemoriesSong;

final class AudioCacheServiceDeleteCallback implements FileDeleter.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    AudioCacheServiceDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success)
    {
    }
}
