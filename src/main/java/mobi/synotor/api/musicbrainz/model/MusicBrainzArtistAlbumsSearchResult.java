/*
 * Maps an XML metadata document for one artist, with that artist's releases nested inside, onto
 * MusicBrainzRelease objects using Simple XML's Persister. The root holds one required artist
 * element, and getList copies its optional release list into a list typed by the interface. The
 * nested Artist class serves both as the top-level artist and as the optional artist inside each
 * release.
 */
package mobi.synotor.api.musicbrainz.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@link org.simpleframework.xml.core.Persister}-compatible search result
 * listing the releases of an artist.
 */
@Root(name = "metadata", strict = false)
public class MusicBrainzArtistAlbumsSearchResult {

	@Element
	private Artist artist;

	/**
	 * Returns null, not an empty list, when the artist element had no release list. The copy also
	 * widens List<Release> to List<MusicBrainzRelease>, which a plain cast cannot do.
	 */
	public List<MusicBrainzRelease> getList() {
		return artist.releaseList != null ? new ArrayList<MusicBrainzRelease>(
				artist.releaseList) : null;
	}

	private static class Artist {
		@Element
		private String name;
		@Attribute
		public String id;
		@Attribute(required = false)
		public String type;
		@ElementList(required = false)
		private List<Release> releaseList;

	}

	@Root(strict = false)
	public static class Release implements MusicBrainzRelease {

		@Attribute
		private String id;
		@Element
		private String title;
		@Element(required = false)
		private String asin;
		@Attribute
		private String type;
		@Element(required = false)
		private Artist artist;

		/**
		 * Always "100", since this class maps no score attribute.
		 */
		@Override
		public String getScore() {
			return "100";
		}

		@Override
		public String getASIN() {
			return asin;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return title;
		}

		/**
		 * When the release has no nested artist element, artist is null, and the caught
		 * NullPointerException leaves the empty-string default. getArtistId below works the same
		 * way.
		 */
		@Override
		public String getArtistName() {
			String artistName = "";
			try {
				artistName = artist.name;
			} catch (NullPointerException e) {

			}
			return artistName;
		}

		@Override
		public String getArtistId() {
			String artistId = "";
			try {
				artistId = artist.id;
			} catch (NullPointerException e) {

			}
			return artistId;
		}
	}

}
