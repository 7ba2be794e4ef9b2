/*
 * Maps an XML release search result onto MusicBrainzRelease objects with Simple XML's Persister.
 * Each release keeps its id, type and ext-namespaced score as attributes, and its title, optional
 * ASIN and optional artist as child elements. The private Artist class holds only the nested
 * artist's name and id, which the release exposes through getArtistName and getArtistId.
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

@NamespaceList({
		@Namespace(reference = "http://musicbrainz.org/ns/mmd-1.0#"),
		@Namespace(reference = "http://musicbrainz.org/ns/ext-1.0#", prefix = "ext") })
@Root(name = "metadata", strict = false)
public class MusicBrainzReleaseSearchResult {

	@ElementList
	private List<Release> releaseList;

	// Returns null rather than an empty list when releaseList is null. Otherwise it returns a copy
	// typed by the interface, so changes to the copy do not reach this result.
	public List<MusicBrainzRelease> getList() {
		return releaseList != null ? new ArrayList<MusicBrainzRelease>(
				releaseList) : null;
	}

	@Root(strict = false)
	private static class Artist {
		@Element
		private String name;
		@Attribute
		private String id;
	}

	@Root(strict = false)
	public static class Release implements MusicBrainzRelease {

		@Attribute
		@Namespace(reference = "http://musicbrainz.org/ns/ext-1.0#")
		private String score;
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


		public String getScore() {
			return score;
		}

		public String getASIN() {
			return asin;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return title;
		}

		/**
		 * A release without an artist element leaves artist null. The NullPointerException is
		 * caught so the method returns "" instead, and getArtistId does the same.
		 */
		public String getArtistName() {
			String artistName="";
			try{
				artistName = artist.name;
			}
			catch (NullPointerException e){

			}
			return artistName;
		}

		public String getArtistId() {
			String artistId="";
			try{
				artistId = artist.id;
			}
			catch (NullPointerException e){

			}
			return artistId;
		}
	}

}
