/*
 * Serializable track record, filled from cling DIDL objects or copied from another AlbumInfo.
 * parse(MusicTrack) reads title, creator and album, joins the artist names with ";" and takes the
 * album-art property. It replaces a field only with a non-null value that differs from the stored
 * one. The two-argument overloads run the matching parse and then overwrite sourceType.
 * convertFromItem builds a new record from a generic Item instead.
 */
package com.android.wiimu.model;

import java.io.Serializable;
import java.util.List;

import android.text.TextUtils;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.lanvalia.mediaserver.utils.DIDLContentScanner;

public class AlbumInfo implements Serializable {
	public String title = "";
	public String album = "";
	public String creator = "";
	public String artist = "";
	public String albumArtURI = "";
	public String playUri = "";
	public long duration = 1;
	public int songCount = 0;
	
	public String sourceType =  "";
	public int pick_count = 0;
	public int bitrate = 0;
	public int quality = 0;	
	public String subid = "";
	public long song_id = 0;		
	public long Singer_ID = 0;
	public String Format =  "";
	public String Size =  "";
	public String Type_Description =  "";
	public int type = 0;
	public long album_id = 0;
	public String publish_time = "";
	public String song_ids = "";
	public int fileId = 0;
	public String firDir = "";
	public String filePath = "";
	public String folderName = "";
	
	
	/**
	 * A null track is ignored. Every read happens before any field is assigned, so an exception
	 * thrown while reading is printed and leaves all fields as they were.
	 */
	public void parse(MusicTrack musicTrack)
	{
		if(  musicTrack == null )
		{
			return;
		}
		
		try
		{
			
			
			String new_title =  musicTrack.getTitle();
			String new_creatsor =  musicTrack.getCreator();
			String new_album=  musicTrack.getAlbum();		
			PersonWithRole[] artistsArray = musicTrack.getArtists();
			String new_artist = "";
			String new_albumArtURI = "";
			// Artists named A and B give "A;B", and a single artist gives just its name. With no
			// artists, new_artist stays "", which is non-null and so replaces a non-empty artist
			// below.
			if(artistsArray != null && artistsArray.length > 0)
			{
				for(int i=0; i <artistsArray.length; i++)
				{
					if(i == artistsArray.length -1)
					{
						new_artist+=artistsArray[i].getName();
					}	
					else
					{
						new_artist+=artistsArray[i].getName();
						new_artist +=";";
					}	
				}
			}
			
			
			List<DIDLObject.Property> list = musicTrack.getProperties();
			for(DIDLObject.Property property : list)
			{
				String descriptorName = property.getDescriptorName();
				// The descriptor name is compared case-insensitively, and only the first match is
				// used. With no match, new_albumArtURI stays "" and overwrites any stored URI.
				if( descriptorName.toLowerCase().equals("albumarturi"))
				{
					new_albumArtURI = property.getValue().toString();
					break;
				}
			}
			
			// Null from the track keeps the old title, creator or album. An equal value is
			// skipped, so the field keeps its existing reference.
			if( (new_title != null) && (!new_title.equals(title))  )
			{
				title  = new_title ;
			}
			
			if( (new_creatsor != null) && (!new_creatsor.equals(creator))  )
			{
				creator = new_creatsor;
			}
			
			
			if( (new_album != null) && (!new_album.equals(album))  )
			{
				album = new_album ;
			}
			
			
			if((new_artist != null) && (!new_artist.equals(artist))  )
			{
				artist = new_artist ;
			}
			
			
			if((new_albumArtURI != null) && (!new_albumArtURI.equals(albumArtURI))  )
			{
				albumArtURI = new_albumArtURI ;
			}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * sourceType copied from info is replaced by type, because the assignment runs after the copy.
	 */
	public void parse(AlbumInfo info, String type)
	{
		parse(info);
		this.sourceType = type;
	}
	
	
	/**
	 * songCount, quality, subid, fileId, firDir, filePath and folderName are not copied and keep
	 * this object's values. A null info throws NullPointerException on the first read.
	 */
	public void parse(AlbumInfo info)
	{	
		title = info.title;
		album = info.album;		
		creator= info.creator;
		artist = info.artist;
		albumArtURI = info.albumArtURI;
		playUri = info.playUri;
		duration = info.duration;
		sourceType = info.sourceType;
		pick_count = info.pick_count;
		bitrate = info.bitrate;
		publish_time = info.publish_time;
		song_id = info.song_id;
		Singer_ID= info.Singer_ID;
		Format= info.Format;
		Size= info.Size;
		Type_Description = info.Type_Description;
		type = info.type;		
		album_id = info.album_id;
		song_ids = info.song_ids;
	}
	
	public void parse(MusicTrack musicTrack, String type)
	{	
		parse(musicTrack);
		this.sourceType=type;
	}
	
	/**
	 * Returns null for a null item. creator and artist both get the item's creator, or "Unknown"
	 * when it has none, while title is copied as is, even if null. playUri is the first resource
	 * whose value is not blank, or else a fixed placeholder URL. Album art comes from
	 * DIDLContentScanner.
	 */
	public static AlbumInfo convertFromItem(Item item) {
		if (item == null) {
			return null;
		}

		AlbumInfo info = new AlbumInfo();
		info.title = item.getTitle();
		info.creator = item.getCreator();
		String name = item.getCreator();
		if (name == null) {
			name = "Unknown";
		}
		info.creator = name;
		info.artist = name;

		for (Res res : item.getResources()) {
			String value = res.getValue();
			if (value == null || value.trim().length() == 0) {
				continue;
			}
			info.playUri = value;
			break;
		}
		if (TextUtils.isEmpty(info.playUri)) {
			info.playUri = "http://www.unknown.com/unknown.mp3";
		}
		info.albumArtURI = DIDLContentScanner.getAlbumArtURI(item);
		return info;
	}
	
	public String getAlbum() {
		return album;
	}

	public String getAlbumArtURI() {
		return albumArtURI;
	}

	public String getArtist() {
		return artist;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getCreator() {
		return creator;
	}



	public long getDuration() {
		return duration;
	}

	public int getPick_Count() {
		return pick_count;
	}

	public String getPlayUri() {
		return playUri;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getTitle() {
		return title;
	}


	public void setAlbum(String album) {
		this.album = album;
	}


	public void setAlbumArtURI(String albumArtURI) {
		this.albumArtURI = albumArtURI;
	}


	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setPick_Count(int pick_count) {
		this.pick_count = pick_count;
	}

	public void setPlayUri(String playUri) {
		this.playUri = playUri;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Leaves out songCount, pick_count, bitrate, quality, subid, song_ids, fileId and the file
		// and folder fields.
		return "AlbumInfo [title=" + title + ", album=" + album + ", creator="
				+ creator + ", artist=" + artist + ", albumArtURI="
				+ albumArtURI + ", playUri=" + playUri + ", duration="
				+ duration  + ", sourceType=" + sourceType
				+ ", song_id=" + song_id + ", Singer_ID=" + Singer_ID
				+ ", Format=" + Format + ", Size=" + Size                  
				+ ", publish_time=" + publish_time
				+ ", Type_Description=" + Type_Description + ", type=" + type
				+ ", album_id=" + album_id + "]";
	}
	
	/**
	 * Delegates to Object.equals, so two records are equal only when they are the same instance,
	 * even if every field matches.
	 */
	@Override
    public boolean equals(Object o) {
		return super.equals(o);
	}

}
