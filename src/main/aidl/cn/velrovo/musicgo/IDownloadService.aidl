package cn.velrovo.musicgo;

interface IDownloadService {
    String getCurrentName();
    int getCurrentProgress();
    int getWaitingDownloadCount();
    void abort();
    void addDownload(String name, String artist, String album, int lyricsId, String zhangmenUrl);
    boolean isDownloading();
    boolean isQueued(String name, String artist);
    void saveAndExit();
    void skipCurrent();
}
