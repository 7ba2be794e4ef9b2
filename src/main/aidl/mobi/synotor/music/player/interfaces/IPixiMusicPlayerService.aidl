package mobi.synotor.music.player.interfaces;

interface IPixiMusicPlayerService
{
    void open(in long [] list, int position);
    void enqueue(in long [] list, int action);
    long [] getQueue();
    int getQueuePosition();
    void setQueuePosition(int index);
    void setShuffleMode(int shufflemode);
    boolean isPlaying();
    void play();
    void pause();
    void prev();
    void next();
    long getAudioId();
    String getTrackName();
    String getArtistName();
    int getAudioSessionId();
}
