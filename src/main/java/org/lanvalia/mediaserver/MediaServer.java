package org.lanvalia.mediaserver;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.IWiimuPlayQueueType;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.model.a_2;
import org.teleal.cling.model.j;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.common.util.MimeType;

public class MediaServer {

	final private static String LOGTAG = "GNaP-MediaServer";
	
    /**
     * nextInt(30000) yields 0 to 29999, seeded from the clock, so the port changes from run to
     * run.
     */
    private static int portExt =  new Random(System.currentTimeMillis()).nextInt(30000);
    /**
     * The port ranges from 8192 to 38191; for example, a draw of 1000 gives 9192.
     */
    public final static int port = portExt + 8192;
    
    /**
     * This is static, so the constructor overwrites it and every instance reports the address of
     * the most recently built server.
     */
    private static InetAddress localAddress = null;
    /**
     * This stays null until setLocalIp runs, and the search methods read it while they build each
     * item URL.
     */
    private static String localIp = null;

    private final static String deviceType = "MediaServer";
    private final static int version = 1;

    private LocalDevice localDevice = null;
    /**
     * The device identity is derived from the log tag through UDN.uniqueSystemIdentifier and is
     * shared by the LocalDevice built in the constructor.
     */
    private UDN udn = UDN.uniqueSystemIdentifier(LOGTAG);
    
    static {
        // The server starts once, on class load, before any constructor or static search call. If
        // it can't bind the port, the whole process exits with status -1.
        try {
            new HttpServer(port);
        } catch(IOException ex) {
        	System.err.println("Couldn't start server:\n" + ex);
            System.exit(-1);
        }
    }

    /**
     * The friendly name gets a Math.random suffix, so every construction advertises a different
     * name.
     */
    public MediaServer(InetAddress localAddress) throws j{
        UDADeviceType type = new UDADeviceType(deviceType, version);
        
        String friendlyName = "Wiimu android server-" + String.valueOf(Math.random());
		DeviceDetails details = new DeviceDetails(friendlyName,
					  		  					  "ssidName-" + friendlyName,
					  		  					  "uuid-" + friendlyName,
					  		  					  new ManufacturerDetails(Build.MANUFACTURER),
					  		  					  new ModelDetails("GNaP",
		                          					  		   "GNaP MediaServer for Android",
		                          					  		   "v1")
		);
        
        // The binder reads ContentDirectoryService's annotations to build the LocalService. The
        // service needs its manager set before the LocalDevice is built around it.
        LocalService service = (new AnnotationLocalServiceBinder()).read(ContentDirectoryService.class);
        a_2 manager = new a_2(service, ContentDirectoryService.class);
        service.setManager(manager);
        
        localDevice = new LocalDevice(new DeviceIdentity(udn), 
                                      type,
                                      details, 
                                      service
        );
        
        // This assigns the static field through the instance; getAddress depends on it and needs a
        // non-null argument here.
        this.localAddress = localAddress;
        
        Log.v(LOGTAG, "MediaServer device created: ");
        Log.v(LOGTAG, "friendly name: " + details.getFriendlyName());
        Log.v(LOGTAG, "manufacturer: " + details.getManufacturerDetails().getManufacturer());
        Log.v(LOGTAG, "model: " + details.getModelDetails().getModelName());
    }
    
    /**
     * This returns everything before the last "/". For example, "/sdcard/Music/a.mp3" gives
     * "/sdcard/Music", while "a.mp3", "/a.mp3", null or "" give "".
     */
    private static String getFileDir(String filePath){
   	 if(filePath!=null && filePath.length()>0)
        {
       	 int endIndex = filePath.lastIndexOf("/");
       	 if (endIndex != -1)  
       	 {  
       		 String temp=filePath.substring(0, endIndex); 
       		 if(temp!=null && temp.length()>0)
       			 return temp;
       		 else
       			 return "";
       	 } 
       	 else
       		 return ""; 
        }
   	 else
   		 return "";
   }
    
    /**
     * This returns the name of the directory that directly holds the file. For example,
     * "/sdcard/Music/a.mp3" gives "Music", while "Music/a.mp3" gives "" because no "/" remains
     * after the file name is cut.
     */
    private static String getFolderName(String filePath){
   	 if(filePath!=null && filePath.length()>0){
   		int endIndex = filePath.lastIndexOf("/");
	   	 if (endIndex != -1){
	   		 String temp=filePath.substring(0, endIndex);
	   		 if(temp!=null && temp.length()>0){
	   			// This searches the parent path for its own last "/" to isolate the final
	   			// directory segment.
	   			endIndex = temp.lastIndexOf("/");
		   	 	if (endIndex != -1){
		   	 		temp=temp.substring(endIndex+1);
		   	 		if(temp!=null && temp.length()>0){
		   	 			return temp;
		   	 		}
		   	 		else
		   	 			return "";
		   	 	}
		   	 	else
		   	 		return "";
	   		 }
	   		 else
	   			 return ""; 
	   	 } 
	   	 else
	   		 return ""; 
   	 }
   	 else
   		 return "";
   }
   
	
    /**
     * The check is a case-insensitive substring match, so "x-mpeg", "MPEG" and "x-ms-wma" all
     * pass. Null, and the "UNKNOWN" fallback used by the searches, return false.
     */
    private static boolean isSupportedSubType(String subType){
    	if (subType!=null){
    		subType=subType.toLowerCase();
    		if (subType.contains("aac") ||
    				subType.contains("m4a") ||
    				subType.contains("mp3") ||
    				subType.contains("flac") ||
    				subType.contains("ape") ||
    				subType.contains("wma") ||
    				subType.contains("mpeg") ||
    				subType.contains("mp4") ||
    				subType.contains("ogg") ||
    				subType.contains("wav") ||
    				subType.contains("monkeys")
    				)
    			return true;
    		else
    			return false;
    	}
    	else
    		return false;
    }
    
    /**
     * This reads the album_art column of the album's row, taking only the first row. Ids of zero
     * or below return null without a query. The caller catches any exception thrown here.
     */
    private static String queryAlbumArt(int albumId) {
        String albumArt = null;
        if (albumId <= 0) return null;
        
        String [] proj = {"album_art"};
        Cursor cur = ZentaliaManager.getInstance().getContext().getContentResolver().query(
                Uri.parse("content://media/external/audio/albums/" + Integer.toString(albumId)),
                proj, null, null, null);
        // If the row is missing, the method returns null and the cursor is still closed.
        if ((cur.getCount() > 0) && (cur.getColumnCount() > 0)) {
            cur.moveToNext();
            albumArt = cur.getString(0);
        }
        cur.close();
        cur = null;
        return albumArt;
    }
    
	/**
	 * This runs two passes over the external audio table. The first counts supported tracks; the
	 * second builds the DIDL items, ContentTree nodes and AlbumInfo records.
	 */
	public static void searchAudios(){
    	ContentNode contentNode = ContentTree.getRootNode();

    	Container audioContainer = new Container("2", "0", "Audios", "GNaP MediaServer",
    		new DIDLObject.Class("object.container"), 0);
    	audioContainer.setRestricted(true);
    	audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
    	// The child count is kept by hand, so each addContainer or addItem is followed by an
    	// increment of one.
    	contentNode.getContainer().addContainer(audioContainer);
    	contentNode.getContainer().setChildCount(contentNode.getContainer().getChildCount() + 1);
    	// The container is registered under id "2", which is the parent id given to each
    	// MusicTrack below.
    	ContentTree.addNode("2", new ContentNode("2", audioContainer));

    	String[] proj = {
    			MediaStore.Audio.Media._ID,
    			MediaStore.Audio.Media.TITLE,
    			MediaStore.Audio.Media.DATA,
    			MediaStore.Audio.Media.ARTIST,
    			MediaStore.Audio.Media.MIME_TYPE,
    			MediaStore.Audio.Media.SIZE,
    			MediaStore.Audio.Media.DURATION,
    			MediaStore.Audio.Media.ALBUM,
    			MediaStore.Audio.Media.ALBUM_ID
    	};
    	Cursor cur = null;
    	//get audios count
    	try{
    		// The counting pass only needs the id and MIME type. Any exception in it is swallowed,
    		// so the second pass still runs.
    		String[] tempProj = {
        			MediaStore.Audio.Media._ID,
        			MediaStore.Audio.Media.MIME_TYPE,
        	};
    		cur = ZentaliaManager.getInstance().getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tempProj, null, null, null);
    		if(cur!=null && cur.moveToFirst()){
    			int num =0;
    			String mime_type=null, mainType=null, subType=null;
    			// This loops until moveToNext reports that no rows remain. moveToFirst has already
    			// confirmed at least one row.
    			while(true){
    				mime_type = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
					
    				if (mime_type!= null && mime_type.contains("/")){
    					mainType = mime_type.substring(0, mime_type.indexOf("/"));
    					try{
    						subType = mime_type.substring((mime_type.indexOf("/")+1));
    					}
    					catch (Exception e){
    						subType = "UNKNOWN";
    					}
    				}
    				else{
    					subType = "UNKNOWN";
    				}
    				// A type such as "audio/mpeg" yields the subtype "mpeg" and counts. A value
    				// without "/" falls to "UNKNOWN" and doesn't count.
    				if (isSupportedSubType(subType))
    					num++;

    				if (cur.moveToNext()==false)
    					break;
    			}
    			// This provisional count is later replaced by the size of albuminfoList once the
    			// item pass finishes.
    			ContentItemData.me().setAudioSize(num);
    		}
    	}
    	catch(Exception e)
    	{
    	}
    	finally{
    		if(cur != null){
    			cur.close();
    		}
    	}
    	try{
    		// The same cursor variable is reused; the first pass's finally has already closed the
    		// earlier cursor.
    		cur = ZentaliaManager.getInstance().getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
    		if(cur!=null)
    		{
    			if(cur.moveToFirst()){

    				String mime_type = null, mainType = null, subType = null;
    	    		long size = 0, duration = 0;
    	    		String id = null, title = null, filPath = null, artist = null, album = null;
    	    		String tempAlbumArtUri = null;
    	    		int fileId = 0, albumId = 0;
    	    		List<AlbumInfo> albuminfoList = new ArrayList<AlbumInfo>();
    	    		do{
    					AlbumInfo ai = null;
    	        	   	albumId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
    	    			// The media store _ID becomes the item id, for example 42 gives
    	    			// "audio-item-42". That id is also the last segment of the HTTP URL and
    	    			// the ContentTree key.
    	    			id = "audio-item-" + cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID));
    			        fileId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID));
    			        title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    			        artist = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
    			        filPath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
    			        mime_type = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
    			        size = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
    					duration = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
    	    			album = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
    	    			
    	    			// For a row without "/", mainType keeps the previous row's value. That is
    	    			// harmless because "UNKNOWN" fails the support check.
    	    			if (mime_type!=null && mime_type.contains("/")){
    	    				mainType = mime_type.substring(0, mime_type.indexOf("/"));
    	    				try{
    	    					subType = mime_type.substring((mime_type.indexOf("/")+1));
    	    				}
    	    				catch (Exception e){
    	    					subType = "UNKNOWN";
    	    				}
    	    			}
    	    			else{
    	    				subType = "UNKNOWN";
    	    			}
    	    			
    	    			if(isSupportedSubType(subType)) {
    	    				// The "#IP_Param#" placeholder is replaced only when localIp is
    	    				// already set.
    	    				String ipStr = "http://#IP_Param#";
	    	    			if (localIp!=null)
	    	    				ipStr = ipStr.replace("#IP_Param#", localIp);
    						
    						Res audioRes = new Res(new MimeType(mainType, subType), size, ipStr + ":" + port + "/" + id);
    						// The duration is formatted as h:m:s without zero padding. For
    						// example, 3725000 ms gives 3725000/3600000 = 1, 125000/60000 = 2 and
    						// 5000/1000 = 5, so "1:2:5".
    						audioRes.setDuration(duration / 3600000 +":"+ ((duration % 3600000) / 60000) +":"+ ((duration % 60000) / 1000));
    						MusicTrack track = new MusicTrack(id, "2",
									                            title, artist, album,
																new PersonWithRole(artist, "Performer"),
																audioRes);
    						audioContainer.addItem(track);
    			        	audioContainer.setChildCount(audioContainer.getChildCount() + 1);
    			        	// The node keeps the file path alongside the track, which the item URL
    			        	// by id is resolved against.
    			        	ContentTree.addNode(id, new ContentNode(id, track, filPath));
    			        	
    			        	// add item information to ContentItemData
    			            ai = new AlbumInfo();
    			        	// Null album, artist and title fields are replaced with "unkown"
    			        	// before they are stored. Only the AlbumInfo record sees the
    			        	// substitution, because the track was built earlier.
    			        	if (album==null) album="unkown";
    			        	ai.album = album;
    			        	ai.albumArtURI = "unkown";
    			        	if (artist==null) artist="unkown";
    			        	ai.creator = artist;
    			        	ai.artist = ai.creator;
    			        	// This uses a different placeholder ("##") from the Res URL. It is
    			        	// substituted only when localIp is set.
    			        	ai.playUri = "http://##:" + port + "/" + id;
    			        	if(localIp!=null)
    			        		ai.playUri = ai.playUri.replace("##", localIp);
    			        	if (title==null) title="unkown";
    			        	ai.title = title;
    			        	ai.fileId = fileId;
    			        	ai.filePath = filPath;
    			        	ai.firDir = getFileDir(filPath);
    			        	ai.folderName = getFolderName(filPath);
    			        	// A failed album-art lookup is logged and treated as having no art, so
    			        	// the track is still recorded.
    			        	try {
    			        		tempAlbumArtUri = queryAlbumArt(albumId);
							} catch (Exception e) {
								e.printStackTrace();
								tempAlbumArtUri = null;
							}
    			        	// The art path and the item id are passed together so the copied image
    			        	// can be tied to this track.
    			        	if (tempAlbumArtUri != null) {
    			        		try {
    			        			String[] params = {tempAlbumArtUri, id};
    			        			ImageSaveTask.copyImageByMedia(params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
    			        	
    			        	albuminfoList.add(ai);
							// sourceType is set after the add, but the same object is in the list
							// and in ContentItemData.
							ai.sourceType = IWiimuPlayQueueType.ExtLocalQueue;
    			        	ContentItemData.me().addItem(id, ai);
    			        	
    	    			}
    	    			if (cur.moveToNext()==false)
    	    				break;
    	    		}while(true);
	    			// This overwrites the first pass's count with the number of AlbumInfo records
	    			// actually built.
	    			ContentItemData.me().setAudioSize(albuminfoList.size());
    			}
    		}	
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(cur != null)
    			cur.close();
    	}
    }
    
    /**
     * This mirrors searchAudios for images, but it has no support filter: every row becomes an
     * ImageItem.
     */
    public static void searchImage(){
		ContentNode contentNode = ContentTree.getRootNode();
    	
    	// Like the audio pass, the image container is attached to the root as id "3" and
    	// registered. Its items name "3" as parent.
    	Container imageContainer = new Container("3", "0", "Images", "GNaP MediaServer",
	    		new DIDLObject.Class("object.container"), 0);
	    	imageContainer.setRestricted(true);
	    	imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
	    	contentNode.getContainer().addContainer(imageContainer);
	    	contentNode.getContainer().setChildCount(contentNode.getContainer().getChildCount() + 1);
	    	ContentTree.addNode("3", new ContentNode("3", imageContainer));
	    	
	    	// There is no count pass here; rows are read directly into items.
	    	String[] proj = {
	    			MediaStore.Images.Media._ID,
	    			MediaStore.Images.Media.TITLE,
	    			MediaStore.Images.Media.DATA,
	    			MediaStore.Images.Media.MIME_TYPE,
	    			MediaStore.Images.Media.SIZE
	    	};
	    	Cursor cur = null;
	    	try{
	    		cur = ZentaliaManager.getInstance().getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
	    		if(cur!=null)
	    		{
	    			if(cur.moveToFirst()){
	    				String mime_type = null, mainType = null, subType = null;
	    	    		long size = 0;
	    	    		String id = null, title = null, filPath = null;
	    	    		do{
				        	// The MIME fields are reset on each row so that no value carries over
				        	// from the previous image.
				        	mime_type = null; mainType = null; subType = null;
	    	        	     		 
		    				id = "image-item-" + cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
				        	title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
				        	filPath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				        	mime_type = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				        	size = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
		    				 
		    				// For example, "image/png" splits into "image" and "png".
		    				if (mime_type != null && mime_type.contains("/")){
		    					mainType = mime_type.substring(0, mime_type.indexOf("/"));
		    					try{
		    						subType = mime_type.substring((mime_type.indexOf("/")+1));
		    					}
		    					catch (Exception e){
		    						subType = "jpeg";
		    					}
		    				}
		    				else{
		    					// A MIME type without "/" is used whole as the main type (a missing
		    					// one as "image"), and the subtype defaults to "jpeg".
		    					mainType = mime_type != null ? mime_type : "image";
		    					subType = "jpeg";
		    				}
			    			
			    			// This uses the same URL shape as audio; with localIp unset, the
			    			// "#IP_Param#" placeholder stays in the URL.
			    			Res imageRes = new Res(new MimeType(mainType, subType), size, "http://" + (localIp != null ? localIp : "#IP_Param#") + ":" + port + "/" + id);
				    		ImageItem item = new ImageItem(id, "3",title, "unkown", imageRes);
				    		imageContainer.addItem(item);
		    				imageContainer.setChildCount(imageContainer.getChildCount() + 1);
		    				
		    	        	ContentTree.addNode(id, new ContentNode(id, item, filPath));
		    	        	
		    	        	//cache infos in ContentItemData
		    	        	if(filPath != null && filPath.contains("MediaServerPics")){
		    	        		// Only images whose path contains "MediaServerPics" are cached as
		    	        		// covers, keyed by title, with a URL that still carries the "##"
		    	        		// placeholder.
		    	        		ContentItemData.me().searchCovers.put(title, "http://##:" + port + "/" + id);
		    	        	}
		    				
		    				// This ends the loop after the last row.
		    				if(cur.moveToNext()==false)
		    					break;
	    	    		}while(true);
	    			}
	    		}
	    		
	    	}catch(Exception e){
	    		
	    	}finally{
	    		if(cur != null){
	    			try {
						cur.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	}
    }
    
    /**
     * This takes effect only for items built after the call; URLs that were already built keep
     * whatever value they were made with.
     */
    public static void setLocalIp(String ip){
		localIp = ip;
	}
    
    public String getAddress() {
    	return localAddress.getHostAddress() + ":" + port;
    }
    
    /**
     * This returns the device built in the constructor, which is never null after construction
     * succeeds.
     */
    public LocalDevice getDevice() {
        return localDevice;
    }

}
