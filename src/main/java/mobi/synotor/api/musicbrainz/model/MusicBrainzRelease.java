package mobi.synotor.api.musicbrainz.model;

/**
 * A release as the metadata mirror's search results give it.
 */
public interface MusicBrainzRelease {

	String getScore();

	String getASIN();

	String getId();

	String getName();

	String getArtistName();

	String getArtistId();
}
