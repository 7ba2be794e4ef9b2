/*
 * Finds cover art for an album by searching a MusicBrainz-style web service for releases, pruning
 * them by search score and optionally by artist, then probing Amazon and the Cover Art Archive for
 * an image. getAlbumArt drives the flow: getAlbums fetches candidates, filterScores and
 * filterByArtist prune them, and getBestUrl picks the image and its size through getDimensions.
 * When a title search finds nothing and an artist is known, getBestMatch scans that artist's
 * releases for a similar title instead. Every method is static and blocks on network calls, and
 * most failures collapse to null.
 */
package mobi.synotor.api.utils.artgrabber;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.synotor.api.musicbrainz.model.CoverArtMetadataResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtist;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtistAlbumsSearchResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtistSearchResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;
import mobi.synotor.api.musicbrainz.model.MusicBrainzReleaseSearchResult;
import mobi.synotor.api.utils.AmazonUtils;
import mobi.synotor.api.utils.NetworkUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

public class ArtGrabberUtils {

  private static final String TAG = ArtGrabberUtils.class.getSimpleName();
  private static OkHttpClient client;

  /**
   * A null or empty title, or no release found, gives null; otherwise only releases scoring at
   * least 80 are ranked.
   */
  public static AlbumArtMetadata getAlbumArt(String album) {
    AlbumArtMetadata albumArtMetadata = null;
    if(album != null && !album.isEmpty()) {
      List<MusicBrainzRelease> albums = getAlbums(album);
      if(albums != null && !albums.isEmpty()) {
        albums = filterScores(albums);
        albumArtMetadata = getBestUrl(album, albums);
      }
    }
    return albumArtMetadata;
  }

  public static AlbumArtMetadata getAlbumArt(String album, String artist) {
    AlbumArtMetadata albumArtMetadata = null;
    if(album != null && !album.isEmpty() && artist != null && !artist.isEmpty()) {
      List<MusicBrainzRelease> albums = getAlbums(album);
      if(albums != null && !albums.isEmpty()) {
        albums = filterScores(albums);
        albums = filterByArtist(albums, artist);
        albumArtMetadata = getBestUrl(album, albums);
      } else {
        albumArtMetadata = getBestMatch(album, artist);
      }
    }
    return albumArtMetadata;
  }

  /**
   * Takes the first release with an ASIN whose Amazon image exists, sized by downloading it or
   * defaulting to 512x512, then the first release with a Cover Art Archive URL. The archive image
   * wins if it is taller or wider: Amazon 500x500 against archive 300x600 switches to the archive
   * because 500 < 600. Without an Amazon pick, or when the archive image can't be measured, the
   * archive URL is taken outright. An empty list returns null.
   */
  private static AlbumArtMetadata getBestUrl(String albumTitle, List<MusicBrainzRelease> albums) {
    AlbumArtMetadata bestAlbumArtMetadata = null;
    ArrayList<AlbumArtMetadata> albumArtMetadatas = new ArrayList<>();

    for(MusicBrainzRelease release : albums) {
      AlbumArtMetadata albumArtMetadata = new AlbumArtMetadata(albumTitle);
      albumArtMetadata.setMBID(release.getId());
      albumArtMetadata.setASIN(release.getASIN());
      albumArtMetadatas.add(albumArtMetadata);
    }

    for(AlbumArtMetadata albumArtMetadata : albumArtMetadatas) {
      String asin = albumArtMetadata.getASIN();
      if(asin != null && NetworkUtils.hasAmazonImage(AmazonUtils.getImageURL(asin))) {
        String url = AmazonUtils.getImageURL(asin);
        Dimensions dimensions = getDimensions(url);
        bestAlbumArtMetadata = new AlbumArtMetadata(albumTitle);
        bestAlbumArtMetadata.setMBID(albumArtMetadata.getMBID());
        bestAlbumArtMetadata.setASIN(albumArtMetadata.getASIN());
        bestAlbumArtMetadata.setUrl(url);
        if(dimensions != null) {
          bestAlbumArtMetadata.setHeight(dimensions.height);
          bestAlbumArtMetadata.setWidth(dimensions.width);
        } else {
          bestAlbumArtMetadata.setHeight(512);
          bestAlbumArtMetadata.setWidth(512);
        }
        break;
      }
    }

    for(AlbumArtMetadata artwork : albumArtMetadatas) {
      String url = getCoverArt(artwork.getMBID());
      if (url != null && !url.isEmpty()) {
        Dimensions dimensions = getDimensions(url);
        if (dimensions != null && bestAlbumArtMetadata != null) {
          if (bestAlbumArtMetadata.getHeight() < dimensions.height
              || bestAlbumArtMetadata.getWidth() < dimensions.width) {
            // The candidate object from the list is reused and returned, so it keeps its MBID and
            // ASIN.
            bestAlbumArtMetadata = artwork;
            bestAlbumArtMetadata.setHeight(dimensions.height);
            bestAlbumArtMetadata.setWidth(dimensions.width);
            bestAlbumArtMetadata.setUrl(url);
          }
        } else {
          // This branch sets no height or width, even when dimensions were measured, so the result
          // keeps the candidate's own values.
          bestAlbumArtMetadata = artwork;
          bestAlbumArtMetadata.setUrl(url);
        }
        // Only the first release with a non-empty archive URL is considered.
        break;
      }
    }

    return bestAlbumArtMetadata;
  }

  /**
   * Reads only the image header via inJustDecodeBounds, so no bitmap is allocated, then closes the
   * response body. Any exception, including a null response, gives null. If the bytes don't
   * decode, BitmapFactory reports -1 for both sides.
   */
  public static Dimensions getDimensions(String src) {
    Dimensions dimensions;
    try {
      Response response = NetworkUtils.getResponse(src);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(response.body().byteStream(), null, options);
      response.body().close();
      dimensions = new Dimensions();
      dimensions.height = options.outHeight;
      dimensions.width = options.outWidth;
    } catch (Exception e) {
      e.printStackTrace();
      dimensions = null;
    }

    return dimensions;
  }

  private static AlbumArtMetadata getBestMatch(String album, String artist) {
    List<MusicBrainzRelease> releases = getAlbumsForArtist(artist);
    // Matching is a case-insensitive substring test in either direction, so "Blue" matches a
    // release titled "Blue (Deluxe)" and the reverse.
    String albumLowerCase = album.toLowerCase();

    ArrayList<MusicBrainzRelease> bestMatchedReleases = new ArrayList<>();
    for(MusicBrainzRelease release : releases) {
      String title = release.getName();
      title = title.toLowerCase();
      if(title.contains(albumLowerCase) || albumLowerCase.contains(title)) {
        bestMatchedReleases.add(release);
      }
    }

    return getBestUrl(album, bestMatchedReleases);
  }

  private static List<MusicBrainzRelease> filterByArtist(List<MusicBrainzRelease> albums, String
      artist) {
    // When no artist ID scores high enough, the list is returned unfiltered rather than emptied.
    ArrayList<String> artistIds = getArtistId(artist);
    List<MusicBrainzRelease> result;
    if(artistIds == null || artistIds.isEmpty()) {
      result = albums;
    } else {
      ArrayList<MusicBrainzRelease> filtered = new ArrayList<>(albums);
      result = filtered;
      // Iterating the original while removing from the copy avoids
      // ConcurrentModificationException; releases whose artist ID is not in the ID list are
      // dropped.
      for(MusicBrainzRelease release : albums) {
        String id = release.getArtistId();
        if(!artistIds.contains(id)) filtered.remove(release);
      }
    }

    return result;
  }

  private static List<MusicBrainzRelease> filterScores(List<MusicBrainzRelease> albums) {
    ArrayList<MusicBrainzRelease> filteredList = new ArrayList<>(albums);
    // Keeps releases scoring 80 or above, so a score of 79 is dropped. A non-numeric score throws
    // NumberFormatException out to the caller.
    for(MusicBrainzRelease release : albums) {
      int score = Integer.parseInt(release.getScore());
      if(score < 80) {
        filteredList.remove(release);
      }
    }
    return filteredList;
  }

  /**
   * Fetches the archive's metadata for one release MBID and returns its image URL; a null response
   * or an IOException while reading the body gives null.
   */
  public static String getCoverArt(String releaseMBID) {
    String coverArtUrl = null;
    String url = "http://www.coverartarchive.org/release/" + releaseMBID;
    Response res = NetworkUtils.getResponse(url);
    if (res != null) {
      String response;
      try {
        response = res.body().string();
      } catch (IOException e) {
        e.printStackTrace();
        return coverArtUrl;
      }
      Gson gson = new GsonBuilder().create();
      CoverArtMetadataResult metadata = gson.fromJson(response,
          CoverArtMetadataResult.class);
      coverArtUrl = metadata.getImageUrl();
    }
    return coverArtUrl;
  }


  /**
   * Searches releases by title on the version-1 endpoint and parses the XML reply; a missing
   * response, an IOException or any parse error gives null.
   */
  private static List<MusicBrainzRelease> getAlbums(String albumTitle) {
    Uri.Builder builder = Uri
        .parse("http://metadata-mirror.example:5000/ws/1/release").buildUpon();
    builder.appendQueryParameter("type", "xml");
    builder.appendQueryParameter("title", albumTitle);
    String response = null;
    try {
      Response res = NetworkUtils.getResponse(builder.build().toString());
      if (res != null) { response = res.body().string(); }
    } catch (IOException e) {
      e.printStackTrace();
    }
    List<MusicBrainzRelease> list = null;
    if (response != null) {
      Style style = new HyphenStyle();
      Format format = new Format(style);
      // HyphenStyle maps Java names to hyphenated XML names, and reading with strict set to false
      // lets unmapped elements pass without error.
      Serializer serializer = new Persister(format);
      // Only this exact declaration text is stripped before parsing; a reply with any other
      // declaration is parsed as is.
      response = response.replace("<?xml version=\"1.0\" encoding=\"UTF-8=\"UTF-8\"?>", "");
      try {
        MusicBrainzReleaseSearchResult data = serializer.read(MusicBrainzReleaseSearchResult.class,
            response, false);
        list = data.getList();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  /**
   * Merges the release lists for every matching artist ID. It never returns null and gives an
   * empty list when no IDs or releases are found.
   */
  public static List<MusicBrainzRelease> getAlbumsForArtist(String artist) {
    ArrayList<String> artistIds = getArtistId(artist);
    List<MusicBrainzRelease> releases = new ArrayList<>();
    if(artistIds != null) {
      for (String id : artistIds) {
        List<MusicBrainzRelease> tempList = getAlbumsForArtistId(id);
        // A failed lookup for one ID is skipped, so the other IDs still contribute.
        if(tempList == null) { continue; }
        releases.addAll(tempList);
      }
    }
    return releases;
  }

  /**
   * Fetches one artist's releases from the version-1 artist endpoint, with the same stripping and
   * lenient parsing as getAlbums, and returns null on failure.
   */
  private static List<MusicBrainzRelease> getAlbumsForArtistId(String artistId) {
    String url = "http://metadata-mirror.example:5000/ws/1/artist/" + artistId;
    Uri.Builder builder = Uri.parse(url).buildUpon();
    builder.appendQueryParameter("type", "xml");
    builder.appendQueryParameter("inc", "sa-Official");
    String response = null;
    try {
      Response res = NetworkUtils.getResponse(builder.build().toString());
      if (res != null) {
        response = res.body().string();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    List<MusicBrainzRelease> list = null;
    if (response != null) {
      response = response.replace("<?xml version=\"1.0\" encoding=\"UTF-8=\"UTF-8\"?>", "");
      Style style = new HyphenStyle();
      Format format = new Format(style);
      Serializer serializer = new Persister(format);
      try {
        MusicBrainzArtistAlbumsSearchResult data = serializer.read(
            MusicBrainzArtistAlbumsSearchResult.class, response, false);
        list = data.getList();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  /**
   * Searches artists on the version-2 endpoint and keeps IDs whose score is at least 90, so scores
   * of 100 and 85 yield one ID. It returns null when there is no response, no artist, or a parse
   * or number error, but an empty list when artists exist and none pass.
   */
  public static ArrayList<String> getArtistId(String artist) {
    Uri.Builder builder = Uri.parse("http://metadata-mirror.example:5000/ws/2/artist").buildUpon();
    builder.appendQueryParameter("query", artist);
    String response = null;
    try {
      Response res = NetworkUtils.getResponse(builder.build().toString());
      if(res != null) { response = res.body().string(); }
    } catch (IOException e) {
      e.printStackTrace();
    }
    ArrayList<String> list = null;
    if (response != null) {
      Style style = new HyphenStyle();
      Format format = new Format(style);
      Serializer serializer = new Persister(format);
      // This endpoint's reply carries a different declaration, so a different string is stripped
      // here.
      response = response.replace("<?xml version=\"1.0\" standalone=\"yes\"?>", "");
      try {
        MusicBrainzArtistSearchResult data = serializer.read(MusicBrainzArtistSearchResult.class,
            response, false);
        List<MusicBrainzArtist> artists = data.getList();
        if (artists != null && !artists.isEmpty()) {
          list = new ArrayList<>();
          for(MusicBrainzArtist musicBrainzArtist : artists) {
            int score = Integer.parseInt(musicBrainzArtist.score());
            String id = musicBrainzArtist.mbid();
            if(score >= 90 && id != null) {
              list.add(id);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        list = null;
      }
    }
    return list;
  }

  /**
   * Holds the header size read by getDimensions.
   */
  private static class Dimensions {
    int height;
    int width;
  }
}
