package mobi.synotor.api.musicbrainz.model;

/**
 * An artist as the metadata mirror's artist search gives it.
 */
public interface MusicBrainzArtist {

	String score();

	String mbid();

	String name();

	String disambiguation();
}
