/*
 * Holds Gson-mapped cover art metadata: JSON fills images and release, and each Image carries its
 * flags and a Thumbnails pair of small and large URLs. musicBrainzRelease is an interface-typed
 * field with a same-named getter and setter for attaching a release.
 */
package mobi.synotor.api.musicbrainz.model;

/**
 * Gson-compatible cover art metadata result, as returned by
 * "http://coverartarchive.org/release/%s"
 */
public class CoverArtMetadataResult {

	public Image[] images;
	public String release;

	public MusicBrainzRelease musicBrainzRelease() {
		return musicBrainzRelease;
	}


	public void musicBrainzRelease(MusicBrainzRelease musicBrainzRelease) {
		this.musicBrainzRelease = musicBrainzRelease;
	}


	public MusicBrainzRelease musicBrainzRelease;

    @SuppressWarnings("UnusedDeclaration")
    private static final class Image {
        public String id;
        public String[] types;
        public boolean front;
        public boolean back;
        public String image;
        public Thumbnails thumbnails;
        public int edit;
        public String comment;
        public boolean approved;

    }
	@SuppressWarnings("UnusedDeclaration")
	private static final class Thumbnails {
		public String small;
		public String large;
	}


	/**
	 * Both URL getters read only the first image's thumbnails, so images must be non-null and hold
	 * at least one entry whose thumbnails is set, or an exception is thrown. getImageUrl returns
	 * the large thumbnail, not the Image's image field.
	 */
	public String getImageThumbnailUrl() {
		return images[0].thumbnails.small;
	}
	public String getImageUrl() {
		return images[0].thumbnails.large;
	}

}
