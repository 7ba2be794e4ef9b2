/*
 * Maps an XML artist search result onto MusicBrainzArtist objects with Simple XML's Persister. It
 * declares the default metadata namespace and the ext namespace so that each artist's ext score
 * attribute binds. getList exposes the required artist list through the interface type.
 */
package mobi.synotor.api.musicbrainz.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * {@link org.simpleframework.xml.core.Persister}-compatible artist search
 * result.
 */
@NamespaceList({ @Namespace(reference = "http://musicbrainz.org/ns/mmd-1.0#"),
		@Namespace(reference = "http://musicbrainz.org/ns/ext-1.0#", prefix = "ext") })
@Root(name = "metadata", strict = false)
public class MusicBrainzArtistSearchResult {

	@ElementList
	private List<Artist> artistList;

	// Copies the list to widen List<Artist> to List<MusicBrainzArtist>. Unlike the release
	// results, there is no null check here, so a null artistList makes the ArrayList constructor
	// throw.
	public List<MusicBrainzArtist> getList() {
		return new ArrayList<MusicBrainzArtist>(artistList);
	}

	@Root(strict = false)
	public static class Artist implements MusicBrainzArtist {

		/**
		 * The score is read from the ext-namespaced attribute and kept as a string, not parsed to
		 * a number.
		 */
		@Attribute
		@Namespace(reference = "http://musicbrainz.org/ns/ext-1.0#")
		private String score;
		@Attribute
		public String id;
		@Element
		public String name;
		@Element(required = false)
		public String disambiguation;

		@Override
		public String score() {
			return score;
		}

		@Override
		public String mbid() {
			return id;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String disambiguation() {
			return disambiguation;
		}


	}

}
