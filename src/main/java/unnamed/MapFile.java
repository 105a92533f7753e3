/*
 * Reads a binary map resource and unpacks it into public arrays for size, flags, images, regions,
 * tile layers, object groups and object layers, plus private hit boxes. setPath must be called
 * first: it records the path and clears cached bytes, and load then runs the section readers. The
 * first reader to run reads the whole resource into data, and the others reuse those bytes. Each
 * section starts with a byte -1 followed by its section number, located by findSection and parsed
 * with a DataInputStream that begins just after the marker. A section that is absent leaves its
 * fields as they were. release drops everything.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MapFile {
	/**
	 * 地图节点路径
	 */
	private String path;
	/**
	 * 路径
	 */
	private String basePath;
	/**
	 * 数据
	 */
	private byte[] data;
	/**
	 * 宽度
	 */
	public short width;
	/**
	 * 高度
	 */
	public short height;
	/**
	 * 格子宽度
	 */
	public int tileWidth;
	/**
	 * 格子高度
	 */
	public int tileHeight;
	/**
	 * 状态信息
	 */
	public byte[] flags;
	/**
	 * ImageEntry
	 */
	public ImageEntry[] imageRefs;
	/**
	 * RegionInfo
	 */
	public RegionInfo[] regions;
	/**
	 * TileInfo
	 */
	public TileInfo[][] tileLayers;
	/**
	 * SpriteInfo
	 */
	public SpriteInfo[][] objectLayers;
	/**
	 * ObjectGroup
	 */
	public ObjectGroup[] groups;
	/**
	 * 碰撞信息
	 */
	private Rect[][] hitBoxes;
	/**
	 * 区域最大宽度
	 */
	private short maxRegionWidth;
	/**
	 * 区域最大高度
	 */
	private short maxRegionHeight;
	
	/**
	 * 设置有效路径
	 * @param _path
	 */
	public final void setPath(String _path){
		path = _path;
		// basePath is prepended to every image path in readImages.
		basePath = GameUtil.getParentPath(path);
		// Clearing data makes the next reader load the new resource instead of reusing the
		// previous map's bytes.
		data = null;
	}

	/**
	 * 销毁资源
	 */
	public final void release(){
		// With path null every reader returns false until setPath is called again.
		path = null;
		basePath = null;
		data = null;
		flags = null;
		imageRefs = null;
		regions = null;
		tileLayers = null;
		hitBoxes = null;
		objectLayers = null;
		groups = null;
		
		// 手动干预垃圾回收
		System.gc();
	}

	/**
	 * 加载地图
	 * @return
	 */
	public final boolean load(){
		// Each reader finds its own section by marker, so the sections can appear in any order in
		// the file. Every reader runs; the result is false when any of them failed.
		boolean ok = readHeader();
		ok &= readImages();
		ok &= readRegions();
		ok &= readTileLayers();
		ok &= readHitBoxes();
		ok &= readGroups();
		ok &= readObjects();
		
		return ok;
	}

	/**
	 * 读取头信息
	 * @return boolean
	 */
	private boolean readHeader() {
		
		if (path == null) {
			return false;
		}
		
		try {
		
			if (data == null) {
				data = readResource(path);
			}
			// Section 1 holds width and height as signed shorts and the tile size as signed bytes;
			// section 12 holds the flag list.
			int index = findSection(1);
			int flagsIndex = findSection(12);
			
			if (index >= 0) {
				// The stream begins one byte past the marker's section number, at the first
				// payload byte.
				ByteArrayInputStream is = new ByteArrayInputStream(data,
						index + 1, data.length - index - 1);
				DataInputStream dis = new DataInputStream(is);
				width = dis.readShort();
				height = dis.readShort();
				tileWidth = dis.readByte();
				tileHeight = dis.readByte();
				dis.close();
				is.close();
			}
			if (flagsIndex >= 0) {
				ByteArrayInputStream idis = new ByteArrayInputStream(data,
						flagsIndex + 1, data.length - flagsIndex - 1);
				DataInputStream ddis = new DataInputStream(idis);
				// The count is read unsigned, 0 to 255; with 0 the flags array is not replaced and
				// keeps any earlier value.
				int flagCount = ddis.readByte() & 0xFF;
				if(flagCount > 0){
					flags = new byte[flagCount];
				}
				for (int i = 0; i < flagCount; ++i) {
					flags[i] = ddis.readByte();
				}
				ddis.close();
				idis.close();
			}
			
			// A missing section still counts as success.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 读取地图节点信息
	 * 
	 * @param path
	 * @return
	 */
	private byte[] readResource(String path) {
		byte[] data = null;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			// A missing resource is turned into an IOException so it goes through the same catch
			// as read errors.
			if (in == null) {
				throw new IOException(path);
			}
			int available = in.available();
			// The stream is read in 256-byte chunks until end of stream, since available() and a
			// single read may both stop short of the whole file. available only sizes the buffer.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(available > 0 ? available : 256);
			byte[] buffer = new byte[256];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			data = bos.toByteArray();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After a failure this is null; with data null findSection reports -1, so the readers find
		// no sections.
		return data;
	}

	/**
	 * 索引信息
	 * 
	 * @param key
	 * @return
	 */
	private int findSection(int key) {
		// 查询的标识索引
		int index = -1;
		// window holds the last two bytes seen: the first two bytes fill it, then each new byte
		// shifts it left. The index of the key byte after a -1 is returned, and the first match in
		// the file wins; for data {5, -1, 3} and key 3 the result is 2.
		byte[] window = new byte[2];
		int keyIndex = 0;
		for (int i = 0; data != null && i < data.length; ++i) {
			byte d = data[i];
			if (keyIndex <= 1) {
				window[keyIndex++] = d;
			} else {
				window[0] = window[1];
				window[1] = d;
			}
			boolean ok = window[0] == -1 && window[1] == key ;
			if (ok) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 读取需要加载的图片
	 * @return
	 */
	private boolean readImages() {
		
		if (path == null) {
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}

			int index = findSection(2);
			if(index >= 0) {
				ByteArrayInputStream idis = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream ddis = new DataInputStream(idis);
				// The count is unsigned; with 0, imageRefs is not replaced.
				int imageCount = ddis.readByte() & 0xFF;
				if(imageCount > 0){
					imageRefs = new ImageEntry[imageCount];
				}
				for (int i = 0; i < imageCount; ++i) {
					imageRefs[i] = new ImageEntry();
					// Each entry is a signed byte id followed by a UTF path.
					imageRefs[i].id = ddis.readByte();
					imageRefs[i].path = ddis.readUTF();
					// Paths are normalised to start with "/" and then resolved against
					// basePath. Anything from ".ps" on is replaced by ".png", so basePath "/m" and
					// path "a.ps" give "/m/a.png".
					if (!imageRefs[i].path.substring(0, 1).equals("/")) {
						imageRefs[i].path = "/" + imageRefs[i].path;
					}
					imageRefs[i].path = basePath + imageRefs[i].path;
					int psindex;
					if((psindex = imageRefs[i].path.indexOf(".ps")) != -1){
						String temp = imageRefs[i].path.substring(0, psindex);
						imageRefs[i].path = temp + ".png";
					}
				}
				ddis.close();
				idis.close();
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 读取地图区域数据
	 * @return
	 */
	private boolean readRegions(){
		
		if (path == null) {
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}

			int index = findSection(3);
			if(index >= 0){
				ByteArrayInputStream is = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream dis = new DataInputStream(is);
				// Each region record is 12 bytes: id, imageId, then x, y, width and height as
				// shorts, then flipX and flipY as bytes.
				int regionCount = dis.readByte() & 0xFF;
				if(regionCount > 0){
					regions = new RegionInfo[regionCount];
				}
				for(int i = 0 ; i < regionCount; ++i){
					regions[i] = new RegionInfo();
					// The first byte is read unsigned, so id ranges from 0 to 255.
					regions[i].id = (short)(dis.readByte() & 0xFF);
					regions[i].imageId = dis.readByte();
					regions[i].x = dis.readShort();
					regions[i].y = dis.readShort();
					regions[i].width = dis.readShort();
					regions[i].height = dis.readShort();
					regions[i].flipX = dis.readByte();
					regions[i].flipY = dis.readByte();
					// These maxima come from the width and height fields. Neither setPath nor release
					// resets them, so they carry over from one load to the next.
					if(maxRegionWidth < regions[i].width){
						maxRegionWidth = regions[i].width;
					}
					if(maxRegionHeight < regions[i].height){
						maxRegionHeight = regions[i].height;
					}
				}
				dis.close();
				is.close();
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 层级
	 * @return
	 */
	private boolean readTileLayers(){
		
		if (path == null) {
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}
			
			int index = findSection(7);
			if(index >= 0){
				ByteArrayInputStream is = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream dis = new DataInputStream(is);
				// Unlike the other readers, a count of 0 here still replaces tileLayers with an
				// empty array.
				int layerCount = dis.readByte() & 0xFF;
				GameUtil.debugLog("bgLayercount ===== " + layerCount);
				tileLayers = new TileInfo[layerCount][];
				for(int j = 0; j < layerCount; ++j){
					// Each layer has a signed short tile count followed by 3-byte records: column,
					// row and an unsigned region id, which fits the 0 to 255 range of region ids.
					int tileCount = dis.readShort();
					tileLayers[j] = new TileInfo[tileCount];
					for (int i = 0; i < tileCount; ++i) {
						tileLayers[j][i] = new TileInfo();
						tileLayers[j][i].col = dis.readByte();
						tileLayers[j][i].row = dis.readByte();
						tileLayers[j][i].regionId = (short)(dis.readByte() & 0xFF);
					}
				}
				dis.close();
				is.close();
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 碰撞
	 * @return
	 */
	private boolean readHitBoxes(){
		
		if(path == null){
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}
			
			int index = findSection(11);
			if(index >= 0){
				ByteArrayInputStream is = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream dis = new DataInputStream(is);
				
				int layerCount = dis.readByte() & 0xFF;
				
				// One Vector serves all layers: it collects a layer's kept rectangles, is copied
				// into an array of exactly that size, and is emptied before the next layer.
				Vector rects = new Vector();
				
				hitBoxes = new Rect[layerCount][];
				
				for(int j = 0 ; j < layerCount ; ++j){
					// Each rectangle record is 9 bytes: x, y, width and height as shorts, then one
					// byte that is not used.
					int rectCount = dis.readShort();
					for(int i = 0 ; i < rectCount ; ++i){
						Rect rect = new Rect();
						rect.x = dis.readShort();
						rect.y = dis.readShort();
						rect.width = dis.readShort();
						rect.height = dis.readShort();
						// The trailing byte is consumed before the zero-size check can skip the
						// rectangle, which keeps the stream aligned with the next record.
						dis.readByte();
						
						if(rect.width == 0 || rect.height == 0){
							// Rectangles with zero width or height are dropped, so a layer's array
							// can be shorter than its rectangle count.
							continue;
						}
						
						rects.addElement(rect);
					}
					
					hitBoxes[j] = new Rect[rects.size()];
					
					rects.copyInto(hitBoxes[j]);
					
					rects.removeAllElements();
					
				}
				
				dis.close();
				is.close();
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 精灵数据
	 * @return
	 */
	private boolean readObjects(){
		
		if(path == null){
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}
			
			int index = findSection(8);
			if(index >= 0){
				ByteArrayInputStream is = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream dis = new DataInputStream(is);
				
				int layerCount = dis.readByte() & 0xFF;
				
				objectLayers = new SpriteInfo[layerCount][];
				
				for(int i = 0 ; i < layerCount; ++i){
					// Each object is x and y as shorts, a signed kind byte and an unsigned
					// property count, then its properties; with no properties, properties stays
					// unset.
					int objectCount = dis.readShort();
					objectLayers[i] = new SpriteInfo[objectCount];
					for(int j = 0; j < objectCount; ++j){
						objectLayers[i][j] = new SpriteInfo();
						objectLayers[i][j].x = dis.readShort();
						objectLayers[i][j].y = dis.readShort();
						objectLayers[i][j].kind = dis.readByte();
						int propertyCount = dis.readByte() & 0xFF;
						if(propertyCount > 0){
							objectLayers[i][j].properties = new Property[propertyCount];
							for(int k = 0; k < propertyCount; ++k){
								objectLayers[i][j].properties[k] = new Property();
								// 属性名，跳过不用
								dis.readUTF();
								objectLayers[i][j].properties[k].valueType = dis.readByte();
								// The number of value bytes consumed depends on valueType, so the
								// next property or object starts right after this value.
								readValue(objectLayers[i][j].properties[k], dis);
							}
						}
					}
				}
				
				dis.close();
				is.close();
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 按类型读取属性值
	 * @param info
	 * @param dis
	 * @throws IOException
	 */
	private static void readValue(Property info, DataInputStream dis) throws IOException{
        // The value width depends on valueType: 1 is an unsigned byte, 2 a short, 3 an int and 4
        // UTF. Every value is stored as a String. Any other type reads nothing and leaves value
        // unset.
        switch (info.valueType)
        { 
            case 1:
            {
            	// The byte is read unsigned, so the stored byte 0xC8 becomes "200", not "-56".
            	info.value = String.valueOf(dis.readByte() & 0xFF);
                break;
            }
            case 2:
            {
            	info.value = String.valueOf(dis.readShort());
                break;
            }
            case 3:
            {
            	info.value = String.valueOf(dis.readInt());
                break;
            }
            case 4:
            {
            	// readUTF already returns a String, so valueOf passes it through.
            	info.value = String.valueOf(dis.readUTF());
                break;
            }
            default:
                return;
        }
	}
	
	/**
	 * 精灵组信息
	 * @return
	 */
	private boolean readGroups(){
		
		if(path == null){
			return false;
		}
		
		try {
			
			if(data == null){
				data = readResource(path);
			}
			
			int index= findSection(4);
			if(index >= 0){
				ByteArrayInputStream idis = new ByteArrayInputStream(data, index + 1, data.length - index - 1);
				DataInputStream ddis = new DataInputStream(idis);
				// Each group record is a signed kind byte and an unsigned property count, then
				// properties laid out as in readObjects.
				int groupCount = ddis.readByte() & 0xFF;
				if(groupCount > 0){
					groups = new ObjectGroup[groupCount];
				}
				for(int i = 0 ; i < groupCount ; ++i){
					groups[i] = new ObjectGroup();
					groups[i].kind = ddis.readByte();
					int propertyCount = ddis.readByte() & 0xFF;
					if(propertyCount > 0){
						groups[i].properties = new Property[propertyCount];					
						for(int j = 0 ; j < propertyCount ; ++j){
							groups[i].properties[j] = new Property();
							// 属性名，跳过不用
							ddis.readUTF();
							groups[i].properties[j].valueType = ddis.readByte();
							readValue(groups[i].properties[j], ddis);
						}
					}
				}
				ddis.close();
				idis.close();
			}
			
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
