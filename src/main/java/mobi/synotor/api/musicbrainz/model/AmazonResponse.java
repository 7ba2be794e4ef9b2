package mobi.synotor.api.musicbrainz.model;

/**
 * The Amazon cover art of a release: the release and its image URL.
 */
public class AmazonResponse {

	private MusicBrainzRelease musicBrainzRelease;
	private String url;

	public MusicBrainzRelease musicBrainzRelease() {
		return musicBrainzRelease;
	}

	public void release(MusicBrainzRelease musicBrainzRelease) {
		this.musicBrainzRelease = musicBrainzRelease;
	}

	public String getImageUrl() {
		return url;
	}

	public void url(String url) {
		this.url = url;
	}
}
