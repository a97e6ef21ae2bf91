/*
 * Loads sprites from a binary layout in a byte array into parallel arrays, then paints them to an
 * MIDP Graphics with flips and rotation. A sprite has modules (pixel blocks or shape primitives),
 * frames (lists of placed modules) and groups of entries that each name a frame with an offset and
 * flags. loadSprite reads its sections in a fixed order, each reader returning the position after
 * its part. Painting goes from group entry to frame to module. Measuring reuses that path with
 * recordMode set to 1, so paintModuleAt grows a static bounding box instead of drawing. Decoded
 * pixels pass through the shared static tempIntBuffer and are cached per palette as Images or ARGB
 * arrays, optionally bounded by static round-robin pools. The frames also act as a bitmap font:
 * loadModuleMaps builds a character-to-frame hash used by the text measuring, wrapping and drawing
 * methods, which read escape codes for palette, italic and underline.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one loaded sprite, but pools, scratch buffers, bounds, recordMode and the
 * text cursor fields are static. A measure or text call on one sprite therefore changes values
 * that another sprite's call later reads.
 */
public final class Sprite
{
/**
 * -1 means no pool; setPool stores the pool index that cacheImage uses to limit how many images
 * stay cached.
 */
int poolId=-1;
/**
 * Per pool and slot, the key of the cached image: palette shifted left by 10 plus the module
 * masked to 10 bits, so palette 2, module 5 gives 2053; -1 marks an empty slot.
 */
static short[][] poolSlotFrames;
/**
 * Next slot to overwrite in each pool; it advances modulo poolSize, so the slot filled earliest is
 * evicted first.
 */
static int[] poolHead;
static int[] poolSize;
/**
 * Sprite owning each pool slot, so that eviction can null the image in that sprite's cachedImages.
 */
static Sprite[][] poolSlotOwners;
protected static final byte[] pngSignature={-119,80,78,71,13,10,26,10};
protected static final byte[] ihdrChunk={73,72,68,82};
protected static final byte[] paletteIhdrTail={8,3,0,0,0};
protected static final byte[] plteChunk={80,76,84,69};
protected static final byte[] trnsChunk={116,82,78,83};
protected static final byte[] idatChunk={73,68,65,84};
protected static final byte[] iendChunk={0,0,0,0,73,69,78,68,-82,66,96,-126};
static final byte[] zlibHeader={120,-100,1};
public static int[] colorTable=new int[256];
/**
 * cachedPalette, cachedAlpha and cachedAlphaFlags work together: when currentPalette equals
 * cachedPalette and the module's flag differs from cachedAlpha, paintModuleAt re-caches that
 * module before drawing and records the new value.
 */
private int cachedPalette=-1;
private int cachedAlpha=-1;
private byte[] cachedAlphaFlags;
static int savedPalette;
/**
 * Results of measureTextInternal: the widest line minus one trailing charSpacing, and lineHeight
 * plus lineGap + lineHeight for each newline.
 */
static int textMaxWidth;
static int textHeightTotal;
/**
 * lineHeight, lineGap, spaceWidth and baselineOffset are derived by computeMetrics from frame 0
 * and the space glyph after loadModuleMaps.
 */
int lineHeight;
private int lineGap;
int charSpacing;
private int spaceWidth;
private int baselineOffset;
private boolean underlined=false;
private boolean italic=false;
static byte[] emptyBytes;
private byte[] nullBytes=emptyBytes;
/**
 * Character hash with mapCount buckets; each bucket starts with one (char, frame) pair, and
 * further pairs follow for characters that land in the same bucket.
 */
private short[][] moduleMaps;
private short mapCount;
private int activeFrame=-1;
private int[] boundsBuffer=new int[4];
/**
 * Line table written by wrapText and reused between calls; it is only reallocated when a longer
 * text needs more room.
 */
static short[] wrapBuffer;
/**
 * -1 means unset; when set, measuring and drawing use characters from textStart up to textEnd
 * only, and drawing also stops at textLimit.
 */
static int textStart=-1;
static int textEnd=-1;
static int textLimit=-1;
/**
 * Filled only in recordMode 2: checkOperation writes each image draw into row deferredFrame at
 * index deferredCount instead of drawing it. The caller must allocate the rows.
 */
Object[][] deferredImages;
short[][] deferredX;
short[][] deferredY;
short[][] deferredW;
short[][] deferredH;
int[][] deferredFlags;
static int deferredCount=-1;
static int deferredFrame=-1;
/**
 * 0 draws normally, 1 collects bounds into boundsMinX..boundsMaxY, 2 records draws into the
 * deferred arrays.
 */
static int recordMode=0;
/**
 * Shared 255*255 ARGB scratch buffers. decodeModule writes into tempIntBuffer, and transformPixels
 * writes into the other buffer so that it never reads and writes the same array.
 */
static int[] tempIntBuffer;
static int[] transformIntBuffer;
/**
 * Indexes every per-module array below; module width and height are stored as bytes and read
 * unsigned, so 0 to 255.
 */
int moduleCount;
short[] moduleOffsetX;
short[] moduleOffsetY;
byte[] moduleWidths;
byte[] moduleHeights;
/**
 * primitiveIndex holds (module, start) pairs pointing into primitiveCoords, which stores two arc
 * angles or four triangle offsets per arc or triangle module.
 */
short[] primitiveCoords;
short[] primitiveIndex;
/**
 * Frame f uses frameModuleCounts[f] entries (unsigned byte, at most 255) of the frame module list,
 * starting at frameModuleStart[f].
 */
byte[] frameModuleCounts;
short[] frameModuleStart;
byte[] frameFlags;
short[] frameDataOffsets;
byte[] frameAux;
/**
 * Four bytes per rectangle; frame f owns rectangles frameRectStart[f] up to frameRectStart[f + 1].
 */
byte[] frameRects;
short[] frameRectX;
short[] frameRectStart;
byte[] frameRectFlags;
/**
 * Frame module list: module id byte, x, y and a flags byte per entry. Flag bits 0xC0 extend the id
 * to 10 bits, the low four are paint flags, and 0x10 excludes the entry from getCollisionRects.
 */
byte[] frameModuleIds;
short[] moduleXs;
short[] moduleYs;
byte[] moduleFlags;
/**
 * One byte per group in groupIds, and in frameGroupStart the index of the group's first entry in
 * the group-entry arrays below.
 */
byte[] groupIds;
short[] frameGroupStart;
byte[] groupFlags;
/**
 * Group entries: moduleRenderFlags is the low byte of a frame index, moduleAlphas is the byte
 * getAlpha returns, then the offsets. In moduleBlends the low four bits are XORed into paint flags
 * and bits 0xC0 become frame-index bits 8 and 9.
 */
byte[] moduleRenderFlags;
byte[] moduleAlphas;
short[] moduleOffsetsX;
short[] moduleOffsetsY;
byte[] moduleBlends;
/**
 * Module remap tables; while frameIndex is 0 or more, painting replaces each module index m with
 * frameMappings[frameIndex][m].
 */
short[][] frameMappings;
int mappingCount;
/**
 * -1 turns remapping off; setFrame changes it and loadSprite resets it.
 */
private int frameIndex=-1;
/**
 * Either each module's encoded pixels back to back, with moduleOffsets giving each start, or one
 * embedded image whose palette areas cacheFrame overwrites before the image is built.
 */
byte[] pixelData;
int[] moduleOffsets;
/**
 * Header bits that choose sections and field widths: 0x20 module offsets, 0x80 32-bit module
 * sizes, 0x400 16-bit frame module positions, 0x1000 clear skips 4 bytes per frame, 0x8000 frame
 * rectangles, 0x40000 16-bit entry offsets, 0x1000000 palettes with per-module pixels, 0x20000000
 * one embedded image.
 */
int spriteFlags;
int groupCount;
short[][] mappingCache;
/**
 * Up to eight ARGB palettes, each colorsPerPalette entries long, indexed by currentPalette when
 * decoding.
 */
int[][] palettes;
byte[][] rawPixels;
/**
 * For single-image sprites: per palette, colorsPerPalette * 3 + 4 bytes followed by
 * colorsPerPalette + 4 bytes, copied into pixelData by cacheFrame.
 */
byte[] packedPalette;
int paletteCount;
int colorsPerPalette;
private int currentPalette;
/**
 * hasAlphaPalette is set when any loaded palette entry is transparent or after alpha edits;
 * useAltAlpha is set by modifyPaletteAlphaFrom and makes setAlpha scale alpha.
 */
boolean hasAlphaPalette;
boolean useAltAlpha;
/**
 * Bit 1 set: caches and drawing use ARGB arrays (cachedRgbFrames); clear: MIDP Images
 * (cachedImages).
 */
int runtimeFlags;
/**
 * Read after the palettes; decodeModulePixels expands only 25840, 10225 and 22258.
 */
short encodeFormat;
/**
 * Low indexShift bits of an encoded byte select the palette entry, and the bits above them give
 * the run length.
 */
int indexMask;
int indexShift;
boolean debugPaint;
/**
 * [palette][module] ARGB arrays in RGB-array mode; single-image sprites use only slot 0 of each
 * palette.
 */
int[][][] cachedRgbFrames;
/**
 * [palette][module] Images in Image mode; cacheFrame with a sourceFrame makes two palettes share
 * the same Image objects.
 */
Image[][] cachedImages;
Image[] cachedFrameImages;
int[] frameScratchA;
int[] frameScratchB;
int[] frameScratchC;
int[] frameScratchD;
int[] frameScratchE;
/**
 * Maps the three flag bits (1 mirrors x, 2 mirrors y, 4 swaps axes) to the transform argument of
 * MIDP drawRegion.
 */
static final int[] midpTransforms=new int[]{0,2,1,3,5,7,4,6};
static final int[] withFlipX=new int[]{1,0,3,2,6,7,4,5};
static final int[] withFlipY=new int[]{2,3,0,1,5,4,7,6};
static final int[] withRotation=new int[]{4,5,6,7,3,2,1,0};
byte[] moduleTypes;
int[] moduleColors;
/**
 * Running box for recordMode 1; the measure methods reset it to MAX_VALUE/MIN_VALUE before each
 * pass.
 */
static int boundsMinX;
static int boundsMinY;
static int boundsMaxX;
static int boundsMaxY;
public static boolean rleEnabled=false;
static int[] measureBuffer=new int[4];
public static int defaultPalette=0;
public static boolean forceRedraw=false;
public static int defaultAlpha=0;
/**
 * paintModuleAt switches it off while it re-caches a module, so that call does not add trace
 * steps.
 */
static boolean traceEnabled=true;
static boolean profilingEnabled=false;
static int debugColor;
/**
 * Nulls the layout and pixel arrays, clearing nested rows in place while keeping the outer arrays.
 * moduleTypes, the frame module list and the group-entry arrays are kept. Only the cache matching
 * runtimeFlags bit 1 is emptied.
 */
final void releaseFrameData()
{ moduleOffsetY=null;moduleOffsetX=null;moduleWidths=null;moduleHeights=null;frameModuleCounts=null;frameModuleStart=null;frameFlags=null;frameDataOffsets=null;frameAux=null;frameRects=null;frameRectX=null;frameRectStart=null;frameRectFlags=null;groupIds=null;frameGroupStart=null;groupFlags=null;if(frameMappings!=null){for(int index=0;index<frameMappings.length;index++){frameMappings[index]=null;}}if(palettes!=null){for(int index=0;index<palettes.length;index++){palettes[index]=null;}}if(rawPixels!=null){for(int index=0;index<rawPixels.length;index++){rawPixels[index]=null;}}packedPalette=null;pixelData=null;moduleOffsets=null;if((runtimeFlags&1)!=0){if(cachedRgbFrames!=null){for(int index=0;index<cachedRgbFrames.length;index++){cachedRgbFrames[index]=null;}}}else{if(cachedImages!=null){for(int index=0;index<cachedImages.length;index++){cachedImages[index]=null;}}}cachedFrameImages=null;frameScratchA=null;frameScratchB=null;frameScratchC=null;frameScratchD=null;frameScratchE=null;}
/**
 * Loads from pos onward with a full mask, count 1 and no image.
 */
final void load(byte[] data,int pos){loadSprite(data,pos,0xFFFFFF,1,null);}
/**
 * A 16-bit little-endian count, then per module a type byte that decides which fields follow: 0
 * gives moduleTypes 0 with an offset (only when spriteFlags has 0x20) and a size. 255 and 254 give
 * 1 and 2 with color and size; 253 gives 5 with size only; 252 and 251 give 3 and 4 with color,
 * size and two 16-bit angles; 250 and 249 give 6 and 7 with color and four 16-bit coordinates.
 * Primitive data is then packed in module order: an arc at module 3 and a triangle at module 5
 * give coordinates 0-1 and 2-5 and index [3,0,5,2].
 */
private int loadModules(int pos,byte[] data)
{ moduleCount=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(moduleCount>0){if((spriteFlags&0x20)!=0){moduleOffsetX=new short[moduleCount];moduleOffsetY=new short[moduleCount];}moduleWidths=new byte[moduleCount];moduleHeights=new byte[moduleCount];int primitiveCount=0;int coordCount=0;short[][] rotationCache=null;moduleTypes=new byte[moduleCount];moduleColors=new int[moduleCount];int hasColor=0;int hasOffset=0;int hasSize=0;for(int module=0;module<moduleCount;module++){int hasRotation=0;int hasPolygon=0;if((data[pos]&0xFF)==0){pos++;moduleTypes[module]=0;hasColor=0;hasOffset=1;hasSize=1;}else if((data[pos]&0xFF)==255){pos++;moduleTypes[module]=1;hasColor=1;hasOffset=0;hasSize=1;}else if((data[pos]&0xFF)==254){pos++;moduleTypes[module]=2;hasColor=1;hasOffset=0;hasSize=1;}else if((data[pos]&0xFF)==253){pos++;moduleTypes[module]=5;hasColor=0;hasOffset=0;hasSize=1;}else if((data[pos]&0xFF)==252){pos++;moduleTypes[module]=3;hasColor=1;hasOffset=0;hasSize=1;hasRotation=1;}else if((data[pos]&0xFF)==251){pos++;moduleTypes[module]=4;hasColor=1;hasOffset=0;hasSize=1;hasRotation=1;}else if((data[pos]&0xFF)==250){pos++;moduleTypes[module]=6;hasColor=1;hasOffset=0;hasSize=0;hasPolygon=1;}else if((data[pos]&0xFF)==249){pos++;moduleTypes[module]=7;hasColor=1;hasOffset=0;hasSize=0;hasPolygon=1;}else{BaseCanvas.logError(new StringBuffer().append("Invalid module type : ").append(data[pos]&0xFF).append("   module #").append(module).toString());}if(hasColor!=0){moduleColors[module]=(data[pos++]&0xFF)+((data[pos++]&0xFF)<<8)+((data[pos++]&0xFF)<<16)+((data[pos++]&0xFF)<<24);}if(hasOffset!=0&&(spriteFlags&0x20)!=0){moduleOffsetX[module]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));moduleOffsetY[module]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));}if(hasSize!=0){moduleWidths[module]=data[pos++];moduleHeights[module]=data[pos++];}if(hasRotation!=0){if(rotationCache==null){rotationCache=new short[moduleCount][];}short[] coords=new short[2];coords[0]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));coords[1]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));rotationCache[module]=coords;primitiveCount++;coordCount+=2;}if(hasPolygon!=0){if(rotationCache==null){rotationCache=new short[moduleCount][];}short[] coords=new short[4];coords[0]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));coords[1]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));coords[2]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));coords[3]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));rotationCache[module]=coords;primitiveCount++;coordCount+=4;}}if(primitiveCount>0){primitiveCoords=new short[coordCount];primitiveIndex=new short[primitiveCount<<1];int entry=0;short coordPos=0;for(short m=0;m<moduleCount;m++){int coordsPerModule=0;if(moduleTypes[m]==3||moduleTypes[m]==4){coordsPerModule=2;}else if(moduleTypes[m]==6||moduleTypes[m]==7){coordsPerModule=4;}else{coordsPerModule=-1;}if(coordsPerModule>0){primitiveIndex[(entry<<1)+0]=m;primitiveIndex[(entry<<1)+1]=coordPos;for(int k=0;k<coordsPerModule;k++){primitiveCoords[coordPos++]=rotationCache[m][k];}rotationCache[m]=null;entry++;}}}}return pos;}
/**
 * Positions are signed bytes unless spriteFlags has 0x400, which makes them 16-bit values cast to
 * short. Frames refer to ranges of this list through frameModuleStart.
 */
private int loadModuleList(int pos,byte[] data)
{ short count=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(count>0){frameModuleIds=new byte[count];moduleXs=new short[count];moduleYs=new short[count];moduleFlags=new byte[count];for(int listIndex=0;listIndex<count;listIndex++){frameModuleIds[listIndex]=data[pos++];if((spriteFlags&0x400)==0){moduleXs[listIndex]=data[pos++];moduleYs[listIndex]=data[pos++];}else{moduleXs[listIndex]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));moduleYs[listIndex]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));}moduleFlags[listIndex]=data[pos++];}}return pos;}
/**
 * With 0x8000, a rectangle table precedes the frames and each frame record ends with a rectangle
 * count. frameRectStart becomes a prefix sum with one closing entry, so counts 2, 0, 3 give 0, 2,
 * 2, 5.
 */
private int loadFrames(int pos,byte[] data)
{ if((spriteFlags&0x8000)!=0){short rectCount=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));frameRects=new byte[rectCount<<2];System.arraycopy(data,pos,frameRects,0,rectCount<<2);pos+=rectCount<<2;}short count=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(count>0){frameModuleCounts=new byte[count];frameModuleStart=new short[count];if((spriteFlags&0x8000)!=0){frameRectStart=new short[count+1];}short rectTotal=0;for(int frameIdx=0;frameIdx<count;frameIdx++){frameModuleCounts[frameIdx]=data[pos++];frameModuleStart[frameIdx]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if((spriteFlags&0x8000)!=0&&(spriteFlags&0x8000)!=0){frameRectStart[frameIdx]=rectTotal;rectTotal+=data[pos++];}}if((spriteFlags&0x8000)!=0){frameRectStart[frameRectStart.length-1]=rectTotal;}if((spriteFlags&0x1000)==0){pos+=count<<2;}}return pos;}
/**
 * Each entry takes 5 bytes, or 7 when spriteFlags has 0x40000 and the offsets are 16-bit.
 */
private int loadModuleRects(int pos,byte[] data)
{ short count=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(count>0){moduleRenderFlags=new byte[count];moduleAlphas=new byte[count];moduleOffsetsX=new short[count];moduleOffsetsY=new short[count];moduleBlends=new byte[count];for(int rectIndex=0;rectIndex<count;rectIndex++){moduleRenderFlags[rectIndex]=data[pos++];moduleAlphas[rectIndex]=data[pos++];if((spriteFlags&0x40000)==0){moduleOffsetsX[rectIndex]=data[pos++];moduleOffsetsY[rectIndex]=data[pos++];}else{moduleOffsetsX[rectIndex]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));moduleOffsetsY[rectIndex]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));}moduleBlends[rectIndex]=data[pos++];}}return pos;}
/**
 * Three bytes per group: one byte, then a 16-bit start into the group entries; groupCount keeps
 * the count read.
 */
private int loadGroups(int pos,byte[] data)
{ short count=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(count>0){groupIds=new byte[count];frameGroupStart=new short[count];groupCount=count;for(int groupIndex=0;groupIndex<count;groupIndex++){groupIds[groupIndex]=data[pos++];frameGroupStart[groupIndex]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));}}return pos;}
/**
 * The 16-bit version is compared with 1503, then the 32-bit flags are read and checked. The
 * section readers must run in this order because each starts where the previous one stopped. A
 * sprite with no modules stops after its layout. Remap tables are read only while two or more
 * bytes remain: a count byte, then a 16-bit byte size per table divided by 4 into a pair count,
 * then (module, replacement) pairs. Every table starts as the identity, so modules not listed map
 * to themselves. Exceptions are caught and logged.
 */
private void loadSprite(byte[] data,int pos,int mask,int count,Image image)
{ try{if(data==null){BaseCanvas.logError("Cant load sprite, file[] is null");return;}if(traceEnabled){BaseCanvas.traceStep();}short version=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(version!=1503){BaseCanvas.logError(new StringBuffer().append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(version)).append(")").toString());}spriteFlags=(data[pos++]&0xFF)+((data[pos++]&0xFF)<<8)+((data[pos++]&0xFF)<<16)+((data[pos++]&0xFF)<<24);validateFlags(spriteFlags);pos=loadModules(pos,data);pos=loadModuleList(pos,data);pos=loadFrames(pos,data);pos=loadModuleRects(pos,data);pos=loadGroups(pos,data);if(moduleCount<=0){if(traceEnabled){BaseCanvas.traceStep();}return;}if((spriteFlags&0x1000000)!=0){pos=loadPaletteAndPixels(pos,data,mask,count);}if((spriteFlags&0x20000000)!=0){pos=loadSingleImage(pos,data,mask);}if((pos+1)<data.length){mappingCount=(byte)(data[pos++]&0xFF);frameMappings=new short[mappingCount][moduleCount];for(int module=0;module<frameMappings[0].length;module++){frameMappings[0][module]=(short)module;}for(int index=1;index<frameMappings.length;index++){System.arraycopy(frameMappings[0],0,frameMappings[index],0,frameMappings[0].length);}short[] mappingSizes=new short[mappingCount];for(int index=0;index<frameMappings.length;index++){mappingSizes[index]=(short)((short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8))/4);}for(int mapRow=0;mapRow<frameMappings.length;mapRow++){for(int mapEntry=0;mapEntry<mappingSizes[mapRow];mapEntry++){short mapKey=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));frameMappings[mapRow][mapKey]=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));}}}frameIndex=-1;if(traceEnabled){BaseCanvas.traceStep();}}catch(Exception e){BaseCanvas.logError(new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(e).toString());e.printStackTrace();}}
/**
 * Frees source pixel data, and packedPalette only for single-image sprites; afterwards
 * decodeModule returns null, so modules not yet cached cannot be decoded.
 */
final void releasePixelData()
{ if((spriteFlags&0x20000000)!=0){packedPalette=null;}pixelData=null;mappingCache=null;palettes=null;moduleOffsets=null;if(traceEnabled){BaseCanvas.traceStep();}}
/**
 * -1 turns remapping off; other values are taken only when remap tables exist and the index is in
 * range, and anything else is ignored.
 */
final void setFrame(int frame)
{ if((frameMappings!=null)&&(-1<=frame)&&(frame<frameMappings.length)){frameIndex=frame;}}
/**
 * Group-entry accessors address entry frameGroupStart[group] + index; getBlend returns only the
 * low four flag bits.
 */
final int getAlpha(int frame,int moduleIdx){return moduleAlphas[frameGroupStart[frame]+moduleIdx]&0xFF;}
final int getBlend(int frame,int moduleIdx){return moduleBlends[frameGroupStart[frame]+moduleIdx]&0xF;}
final int getGroupId(int index){return groupIds[index]&0xFF;}
private int getFrameModuleCount(int frame){return frameModuleCounts[frame]&0xFF;}
final int getModuleWidth(int module){return moduleWidths[module]&0xFF;}
private int getModuleHeight(int module){return moduleHeights[module]&0xFF;}
private int getModuleOffsetX(int slot){return moduleOffsetsX[slot];}
/**
 * Reads a group entry's offset, not a position from the frame module list (see getFrameX).
 */
final int getModuleX(int frame,int moduleIdx){return getModuleOffsetX(frameGroupStart[frame]+moduleIdx);}
final int getModuleY(int slot){return moduleOffsetsY[slot];}
final int getFrameModuleY(int frame,int moduleIdx){return getModuleY(frameGroupStart[frame]+moduleIdx);}
private int getXCoord(int slot){return moduleXs[slot];}
private int getYCoord(int slot){return moduleYs[slot];}
/**
 * Each of these four getters runs a full measuring pass at the origin with no flags into the
 * shared measureBuffer. For a frame with no modules the bounds keep their starting values, and
 * MIN_VALUE - MAX_VALUE wraps to 1.
 */
final int getWidth(int frame){measureFrameInternal(measureBuffer,frame,0,0,0);return measureBuffer[2]-measureBuffer[0];}
final int getHeight(int frame){measureFrameInternal(measureBuffer,frame,0,0,0);return measureBuffer[3]-measureBuffer[1];}
final int getMinX(int frame){measureFrameInternal(measureBuffer,frame,0,0,0);return measureBuffer[0];}
final int getMinY(int frame){measureFrameInternal(measureBuffer,frame,0,0,0);return measureBuffer[1];}
private int getFrameX(int frame,int moduleIdx){return getXCoord(frameModuleStart[frame]+moduleIdx);}
private int getFrameY(int frame,int moduleIdx){return getYCoord(frameModuleStart[frame]+moduleIdx);}
private int getFrameModuleWidth(int frame,int moduleIdx){return getModuleWidth(frameModuleIds[frameModuleStart[frame]+moduleIdx]&0xFF);}
/**
 * Rebuilds an entry's 10-bit frame index: render byte 5 with flags 0x40 gives 5 + (0x40 << 2) =
 * 261.
 */
final int getModuleFlags(int frame,int moduleIdx)
{ int slot=frameGroupStart[frame]+moduleIdx;int result=(moduleRenderFlags[slot]&0xFF);result|=((moduleBlends[slot]&0xC0)<<2);return result;}
/**
 * Resets the static box, paints with a null Graphics in recordMode 1 so paintModuleAt only extends
 * the box, then copies minX, minY, maxX and maxY into bounds[0..3]. Afterwards recordMode is 0
 * whatever it was before.
 */
final void measureFrame(int[] bounds,int frame,int moduleIdx,int x,int y,int flags)
{ boundsMinX=Integer.MAX_VALUE;boundsMinY=Integer.MAX_VALUE;boundsMaxX=Integer.MIN_VALUE;boundsMaxY=Integer.MIN_VALUE;recordMode=1;paintFrame(null,frame,moduleIdx,x,y,flags);recordMode=0;bounds[0]=boundsMinX;bounds[1]=boundsMinY;bounds[2]=boundsMaxX;bounds[3]=boundsMaxY;}
final void measureFrame(int[] bounds,int frame,int x,int y,int flags){measureFrameInternal(bounds,frame,x,y,flags);}
private void measureFrameInternal(int[] bounds,int frame,int x,int y,int flags)
{ boundsMinX=Integer.MAX_VALUE;boundsMinY=Integer.MAX_VALUE;boundsMaxX=Integer.MIN_VALUE;boundsMaxY=Integer.MIN_VALUE;recordMode=1;paintFrameAt(null,frame,x,y,flags);recordMode=0;bounds[0]=boundsMinX;bounds[1]=boundsMinY;bounds[2]=boundsMaxX;bounds[3]=boundsMaxY;}
/**
 * Same bounding pass for one module placed at x, y with the given flags.
 */
final void measureFrameModules(int[] bounds,int module,int x,int y,int flags)
{ boundsMinX=Integer.MAX_VALUE;boundsMinY=Integer.MAX_VALUE;boundsMaxX=Integer.MIN_VALUE;boundsMaxY=Integer.MIN_VALUE;recordMode=1;paintModuleAt(null,module,x,y,flags);recordMode=0;bounds[0]=boundsMinX;bounds[1]=boundsMinY;bounds[2]=boundsMaxX;bounds[3]=boundsMaxY;}
/**
 * Both counts are 0 before their sections are loaded.
 */
final int getGroupCount(){if(groupIds==null){return 0;}return groupIds.length;}
final int getFrameCount(){if(frameModuleCounts==null){return 0;}return frameModuleCounts.length;}
private int getModuleOffset(int module){return moduleOffsets[module];}
/**
 * Two passes over the frame's module list: first count entries whose module has type 5 and whose
 * flags lack 0x10, then fill x, y pairs for them. Returns null when none match; module sizes are
 * not included.
 */
final int[] getCollisionRects(int frame)
{ int count=getFrameModuleCount(frame);int matched=0;for(int k=0;k<count;k++){int slot=frameModuleStart[frame]+k;int flags=moduleFlags[slot]&0xFF;int type=frameModuleIds[slot]&0xFF;if(!((flags&0x10)!=0)&&moduleTypes[type]==5){matched++;}}if(matched>0){int [] rects=new int[matched<<1];int out=0;for(int k=0;k<count;k++){int slot=frameModuleStart[frame]+k;int flags=moduleFlags[slot]&0xFF;int type=frameModuleIds[slot]&0xFF;if(!((flags&0x10)!=0)&&moduleTypes[type]==5){rects[out]=getFrameX(frame,k);rects[out+1]=getFrameY(frame,k);out+=2;}}return rects;}return null;}
/**
 * Returns a scratch buffer other than buf: transformIntBuffer when buf is tempIntBuffer, otherwise
 * tempIntBuffer, each created at 255*255 ints on first use.
 */
public static int[] getPixelBuffer(int[] buf)
{ if((buf!=null)&&(buf==tempIntBuffer)){if((buf!=null)&&(buf==transformIntBuffer)){BaseCanvas.log("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");return null;}if(transformIntBuffer==null){transformIntBuffer=new int[255*255];}return transformIntBuffer;}if(tempIntBuffer==null){tempIntBuffer=new int[255*255];}int[] tempBuf;synchronized(tempIntBuffer){tempBuf=tempIntBuffer;}return tempBuf;}
/**
 * Returns false, so the debugColor assignments it guards do not run.
 */
private static boolean isDebugDraw(){return false;}
/**
 * Choose the mode before cacheFrame runs, because each mode fills and reads only its own cache.
 */
final void setUseRgbArrays(boolean enable){if(enable){runtimeFlags|=1;}else{runtimeFlags&=~1;}}
final void paintFrame(Graphics graphics,int frame,int moduleIdx,int x,int y,int flags){paintFrameTransformed(graphics,frame,moduleIdx,x,y,flags,0,0);}
/**
 * Paints one group entry. Its frame comes from the 10-bit index, its offset is mirrored by the
 * caller's flip bits, and its low flag bits are XORed with the caller's. With offset 10 and x 100,
 * dx is -10 and the frame is drawn at 110; with flip x, dx is 10 and it lands at 90.
 */
final void paintFrameTransformed(Graphics graphics,int frame,int moduleIdx,int x,int y,int flags,int offX,int offY)
{ int groupSlot=frameGroupStart[frame]+moduleIdx;int subFrame=(moduleRenderFlags[groupSlot]&0xFF)|((moduleBlends[groupSlot]&0xC0)<<2);int dx;if((flags&1)!=0){dx=offX+getModuleOffsetX(groupSlot);}else{dx=offX-getModuleOffsetX(groupSlot);}int dy;if((flags&2)!=0){dy=offY+getModuleY(groupSlot);}else{dy=offY-getModuleY(groupSlot);}paintFrameWithOffset(graphics,subFrame,x-dx,y-dy,flags^(moduleBlends[groupSlot]&0xF),dx,dy);}
/**
 * Paints a frame by index with no entry offset; drawText uses it for each glyph.
 */
final void paintFrameAt(Graphics graphics,int frame,int x,int y,int flags){paintFrameWithOffset(graphics,frame,x,y,flags,0,0);}
/**
 * Modules are painted in list order, so later entries cover earlier ones.
 */
final void paintFrameWithOffset(Graphics graphics,int frame,int x,int y,int flags,int offX,int offY)
{ int moduleTotal=frameModuleCounts[frame]&0xFF;if(isDebugDraw()){debugColor=0x0FFFFFFF;}for(int moduleIdx=0;moduleIdx<moduleTotal;moduleIdx++){paintModuleTransformed(graphics,frame,moduleIdx,x,y,flags,offX,offY);}if(isDebugDraw()){debugColor=0x0FFFFFFF;}}
final void paintModule(Graphics graphics,int frame,int moduleIdx,int x,int y,int flags){paintModuleTransformed(graphics,frame,moduleIdx,x,y,flags,0,0);}
/**
 * The module key is the id byte plus flag bits 0xC0 as bits 8 and 9. The remapped module here only
 * supplies the size, since paintModuleAt remaps the key again itself. A 4 in the XOR of caller and
 * module flags swaps width and height before mirroring. With flip x, a module at x 4 and width 6
 * starts at -(4 + 6) = -10.
 */
private void paintModuleTransformed(Graphics graphics,int frame,int moduleIdx,int x,int y,int flags,int offX,int offY)
{ int slot=frameModuleStart[frame]+moduleIdx;int modFlags=moduleFlags[slot]&0xFF;int moduleKey=(frameModuleIds[slot]&0xFF)|((modFlags&0xC0)<<2);int mappedModule=moduleKey;if(frameIndex>=0){mappedModule=frameMappings[frameIndex][mappedModule];}int modW=getModuleWidth(mappedModule);int modH=getModuleHeight(mappedModule);if(((modFlags&4)!=0)&&((flags&3)!=0)){BaseCanvas.log("Warning: Applying FLIP to frame that contains a ROTATED module! This will not work correctly, please enable sprite_useTransMappings to have this work properly!");}int combined=flags^modFlags;if((combined&4)!=0){int tmp=modW;modW=modH;modH=tmp;}int dx;if((flags&1)!=0){dx=-(getXCoord(slot)+modW);}else{dx=getXCoord(slot);}int dy;if((flags&2)!=0){dy=-(getYCoord(slot)+modH);}else{dy=getYCoord(slot);}paintModuleAt(graphics,moduleKey,x+dx,y+dy,combined&0xF);}
/**
 * Only pixel format 21781 is converted: bit 15 marks opaque, and each 5-bit channel is shifted up
 * three bits, so 0xFC00 becomes 0xFFF80000. A transparent entry equal to 16253176 is stored as
 * 0xFF00FF, and colorsPerPalette 0 means 256. For encodings 25840 and -22976, indexMask and
 * indexShift cover the bits of colorsPerPalette - 1: with 16 colors the loop gives mask 15 and
 * shift 4. moduleOffsets[m] is the start of module m inside pixelData.
 */
private int loadPaletteAndPixels(int pos,byte[] data,int mask,int count)
{ if((spriteFlags&0x1000000)!=0){if(pos>=data.length){return pos;}short pixelFormat=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));paletteCount=data[pos++]&0xFF;if(paletteCount>8){BaseCanvas.logError("Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");}colorsPerPalette=data[pos++]&0xFF;if(colorsPerPalette==0){colorsPerPalette=256;}if(palettes==null){palettes=new int[8][];}for(int p=0;p<paletteCount;p++){palettes[p]=new int[colorsPerPalette];if(pixelFormat==21781){for(int c=0;c<colorsPerPalette;c++){short color16=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));int alphaBits=0xFF000000;if((color16&0x8000)!=0x8000){alphaBits=0;hasAlphaPalette=true;}int argb;if((argb=alphaBits|((color16&0x7C00)<<9)|((color16&0x3E0)<<6)|((color16&0x1F)<<3))==16253176){argb=0xFF00FF;}palettes[p][c]=argb;}}if(pixelFormat==-30584){BaseCanvas.logError("Sprite Pixel Format Error: Using 8888 but it is not enabled! Set sprite_usePixelFormat8888 to TRUE!");}else if(pixelFormat==17476){BaseCanvas.logError("Sprite Pixel Format Error: Using 4444 but it is not enabled! Set sprite_usePixelFormat4444 to TRUE!");}else if(pixelFormat!=21781){if(pixelFormat==25861){BaseCanvas.logError("Sprite Pixel Format Error: Using 0565 but it is not enabled! Set sprite_usePixelFormat0565 to TRUE!");}else if(pixelFormat==12803){BaseCanvas.logError("Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");}}}encodeFormat=(short)((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8));if(encodeFormat==25840||encodeFormat==-22976){int bits=colorsPerPalette-1;indexMask=1;indexShift=0;while(bits!=0){bits>>=1;indexMask<<=1;indexShift++;}indexMask--;}if(moduleCount>0){moduleOffsets=new int[moduleCount];int total=0;int start=pos;
// First pass sums the module sizes, second pass copies the pixel data.
for(int m=0;m<moduleCount;m++){int size;if((spriteFlags&0x80)!=0){size=(data[pos++]&0xFF)+((data[pos++]&0xFF)<<8)+((data[pos++]&0xFF)<<16)+((data[pos++]&0xFF)<<24);}else if((size=((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8))&0xFFFF)<0){BaseCanvas.logError(new StringBuffer().append("LoadingModules: module ").append(m).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags").toString());}moduleOffsets[m]=total;total+=size;pos+=size;}pos=start;pixelData=new byte[total];for(int m=0;m<moduleCount;m++){int size;if((spriteFlags&0x80)!=0){size=(data[pos++]&0xFF)+((data[pos++]&0xFF)<<8)+((data[pos++]&0xFF)<<16)+((data[pos++]&0xFF)<<24);}else if((size=((data[pos++]&0xFF)+((data[pos++]&0xFF)<<8))&0xFFFF)<0){BaseCanvas.logError(new StringBuffer().append("LoadingModules: module ").append(m).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags").toString());}System.arraycopy(data,pos,pixelData,getModuleOffset(m),size);pos+=size;}}}return pos;}
/**
 * After the image bytes come a palette count byte, a color count byte (0 meaning 256), then one
 * packed block per palette: with 16 colors, 52 + 20 = 72 bytes each. pos ends after the last
 * block.
 */
private int loadSingleImage(int pos,byte[] data,int mask)
{ if((spriteFlags&0x20000000)!=0){
// The stored size has only 16 bits: add 64K steps until the palette count after the image looks valid.
int size=((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8))&0xFFFFFFF;if((data[pos+2+size]&0xFF)>=8||(data[pos+2+size]&0xFF)<1){size=((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8)+65536)&0xFFFFFFF;if((data[pos+2+size]&0xFF)>=8||(data[pos+2+size]&0xFF)<1){size=((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8)+131072)&0xFFFFFFF;if((data[pos+2+size]&0xFF)>=8||(data[pos+2+size]&0xFF)<1){size=((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8)+196608)&0xFFFFFFF;}}}pos++;pos++;if(size<0){BaseCanvas.logError("LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");}pixelData=new byte[size];System.arraycopy(data,pos,pixelData,0,size);int cursor=pos+size;paletteCount=data[cursor++]&0xFF;if(paletteCount>8){BaseCanvas.logError("Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");}colorsPerPalette=data[cursor++]&0xFF;if(colorsPerPalette==0){colorsPerPalette=256;}int paletteBlock=colorsPerPalette*3+4+(colorsPerPalette+4);packedPalette=new byte[paletteCount*paletteBlock];System.arraycopy(data,cursor,packedPalette,0,paletteCount*paletteBlock);pos=cursor+paletteCount*paletteBlock;}return pos;}
private static void initTables(){}
/**
 * Allocates size pools with no slots; each pool needs initPoolSlot before a sprite bound to it
 * caches an image.
 */
public static void initPool(int size)
{ poolSlotFrames=new short[size][];poolSlotOwners=new Sprite[size][];poolHead=new int[size];poolSize=new int[size];}
/**
 * Every slot starts at -1, so cacheImage evicts nothing until the pool wraps around. Calling this
 * again resets the bookkeeping but leaves images already stored in sprites.
 */
public static void initPoolSlot(int pool,int size)
{ poolSize[pool]=size;poolSlotFrames[pool]=new short[size];poolSlotOwners[pool]=new Sprite[size];for(int idx=0;idx<poolSlotFrames[pool].length;idx++){poolSlotFrames[pool][idx]=-1;}}
/**
 * Forgets the pool's slots and sets its size to 0; images already cached stay in their sprites.
 */
public static void releasePool(int pool)
{ poolSlotFrames[pool]=null;poolSlotOwners[pool]=null;poolHead[pool]=0;poolSize[pool]=0;}
/**
 * Stores poolId first, then in RGB-array mode only logs. In Image mode it makes sure an Image row
 * exists for every palette, because cacheImage indexes cachedImages directly.
 */
public final void setPool(int pool)
{ poolId=pool;if((runtimeFlags&1)!=0){BaseCanvas.log("WARNING_SetPool : The cache pool is nonsupport with GLLibConfig.sprite_useCacheRGBArrays src\\ASprite\\ASprite_CachePool.jpp   100");return ;}if(cachedImages==null){cachedImages=new Image[paletteCount][];for(int palette=0;palette<paletteCount;palette++){cachedImages[palette]=new Image[moduleCount];}}for(int i=0;i < paletteCount;i++){if(cachedImages[i]==null){cachedImages[i]=new Image[moduleCount];}}}
// Round-robin pool: evicts the oldest cached image of the pool before storing this module's image.
private void cacheImage(int module,Object image)
{ if(poolId>=0){if(cachedImages[currentPalette][module]!=null){return;}int head=poolHead[poolId];short evicted=poolSlotFrames[poolId][head];int evictedPalette=evicted>>10;int evictedModule=evicted&0x3FF;Sprite owner;if(evicted>=0&&(owner=poolSlotOwners[poolId][head])!=null&&owner.cachedImages!=null&&owner.cachedImages[evictedPalette]!=null){owner.cachedImages[evictedPalette][evictedModule]=null;}short entry=(short)((module&0x3FF)+(currentPalette<<10));poolSlotFrames[poolId][head]=entry;poolSlotOwners[poolId][head]=this;poolHead[poolId]=(poolHead[poolId]+1)%poolSize[poolId];cachedImages[currentPalette][module]=(Image)image;}}
/**
 * Here the frame argument is a palette index: each palette gets its own cache row. A sourceFrame
 * of 0 or more shares the cached entries of that palette instead of decoding. Otherwise
 * currentPalette is switched temporarily so decodeModule uses this palette, and it is put back
 * afterwards. For a single-image sprite, the chosen palette and its alpha block are copied into
 * fixed positions of pixelData before that data is turned into one image, whose ARGB pixels
 * are kept instead in RGB-array mode.
 */
final void cacheFrame(int frame,int firstModule,int lastModule,int sourceFrame)
{ if(tempIntBuffer==null){tempIntBuffer=new int[255*255];}synchronized(tempIntBuffer){if((runtimeFlags&1)!=0){if(cachedRgbFrames==null){cachedRgbFrames=new int[paletteCount][][];}}else{if(cachedImages==null){cachedImages=new Image[paletteCount][];}}if(moduleCount==0){return;}if(lastModule==-1){lastModule=moduleCount-1;}if(((spriteFlags&0x1000008)!=0)){if((runtimeFlags&1)!=0){if(cachedRgbFrames[frame]==null){cachedRgbFrames[frame]=new int[moduleCount][];}}else{if(cachedImages[frame]==null){cachedImages[frame]=new Image[moduleCount];}}if(sourceFrame>=0){for(int m=firstModule;m<=lastModule;m++){if((runtimeFlags&1)!=0){cachedRgbFrames[frame][m]=cachedRgbFrames[sourceFrame][m];}else{cachedImages[frame][m]=cachedImages[sourceFrame][m];}}}else{int savedFrame=currentPalette;currentPalette=frame;if(traceEnabled){BaseCanvas.traceStep();}for(int mod=firstModule;mod<=lastModule;mod++){if(moduleTypes[mod]==0){int w=getModuleWidth(mod);int h=getModuleHeight(mod);int area=w*h;int[] pixels;if((w>0)&&(h>0)&&((pixels=decodeModule(mod))!=null)){if((runtimeFlags&1)==0){boolean hasAlpha=false;for(int p=0;p<area;p++){if((pixels[p]&0xFF000000)!=0xFF000000){hasAlpha=true;break;}}cachedImages[frame][mod]=BaseCanvas.createRgbImage(pixels,w,h,hasAlpha);}else{if((cachedRgbFrames[frame][mod]==null)||((cachedRgbFrames[frame][mod].length!=area))){cachedRgbFrames[frame][mod]=new int[area];}System.arraycopy(pixels,0,cachedRgbFrames[frame][mod],0,area);}}}}if(traceEnabled){BaseCanvas.traceStep();}currentPalette=savedFrame;}}if((spriteFlags&0x20000000)!=0){try{if((runtimeFlags&1)!=0){if(cachedRgbFrames[frame]==null){cachedRgbFrames[frame]=new int[1][];}}else{if(cachedImages[frame]==null){cachedImages[frame]=new Image[1];}}int paletteSize=(colorsPerPalette*3)+4;int alphaSize=colorsPerPalette+4;System.arraycopy(packedPalette,frame*(paletteSize+alphaSize),pixelData,41,paletteSize);System.arraycopy(packedPalette,(frame*(paletteSize+alphaSize))+paletteSize,pixelData,41+paletteSize+8,alphaSize);if(((runtimeFlags&1)!=0)){Image image=BaseCanvas.createImage(pixelData,0,pixelData.length);int width=image.getWidth();int height=image.getHeight();cachedRgbFrames[frame][0]=new int[width*height];image.getRGB(cachedRgbFrames[frame][0],0,width,0,0,width,height);}else{cachedImages[frame][0]=BaseCanvas.createImage(pixelData,0,pixelData.length);}}catch(Exception e){BaseCanvas.log(new StringBuffer().append("exception ").append(e).toString());}}if(traceEnabled){BaseCanvas.traceStep();}}}
/**
 * Drops one palette row (module -1) or one module in it, from whichever cache runtimeFlags bit 1
 * selects; rows past the end and missing caches are ignored.
 */
final void clearCachedFrame(int frame,int module)
{ if((runtimeFlags&1)!=0){if(cachedRgbFrames!=null&&frame<cachedRgbFrames.length){if(module==-1){cachedRgbFrames[frame]=null;}else{if(cachedRgbFrames[frame]!=null){cachedRgbFrames[frame][module]=null;}}}}else{if(cachedImages!=null&&frame<cachedImages.length){if(module==-1){cachedImages[frame]=null;}else{if(cachedImages[frame]!=null){cachedImages[frame][module]=null;}}}}}
/**
 * Linear search of the (module, start) pairs; -1 when the module has no arc or triangle data.
 */
private int getPrimitiveIndex(int module){if(primitiveIndex!=null){for(int index=0;index<primitiveIndex.length;index+=2){if(primitiveIndex[index]==module){return primitiveIndex[index+1];}}}return -1;}
/**
 * After remapping, a shape module with a Graphics is drawn in its own color, which is then put
 * back; arcs and triangles use primitiveCoords and the unswapped size. In recordMode 1 only the
 * box grows by x, y and the size, swapped for flag 4. Otherwise pixel modules lying outside the
 * clip are skipped. Single-image sprites draw the module's region of the one cached image; palette
 * sprites draw the cached Image or ARGB row, decoding and transforming on a miss. Without a render
 * effect, drawn Images pass through cacheImage.
 */
final void paintModuleAt(Graphics graphics,int module,int x,int y,int flags)
{ if(debugPaint){BaseCanvas.log(new StringBuffer().append("PaintModule(g_  ").append(module).append(", ").append(x).append(", ").append(y).append(", 0x").append(Integer.toHexString(flags)).append(")").toString());}if(frameIndex>=0){module=frameMappings[frameIndex][module];}int w=getModuleWidth(module);int h=getModuleHeight(module);int origW=w;int origH=h;if((flags&4)!=0){int tmp=w;w=h;h=tmp;}if(moduleTypes[module]!=0&&graphics!=null){BaseCanvas.savedColor=BaseCanvas.getColor();graphics.setColor(moduleColors[module]);switch(moduleTypes[module]){case 1:{graphics.drawRect(x,y,w,h);break;}case 2:{if((((moduleColors[module]&0xFF000000)!=0xFF000000))&&(((moduleColors[module]&0xFF000000)!=0))){BaseCanvas.setArgbColor(moduleColors[module]);BaseCanvas.fillArgbRect(graphics,x,y,w,h);}else{graphics.fillRect(x,y,w,h);}break;}case 3:case 4:{int prim;if((prim=getPrimitiveIndex(module))!=-1){short coordA=primitiveCoords[prim+0];short coordB=primitiveCoords[prim+1];if(moduleTypes[module]==3){graphics.drawArc(x,y,getModuleWidth(module),getModuleHeight(module),coordA,coordB);}else{graphics.fillArc(x,y,getModuleWidth(module),getModuleHeight(module),coordA,coordB);}}break;}case 6:case 7:{int prim;if((prim=getPrimitiveIndex(module))!=-1){short ax=primitiveCoords[prim+0];short ay=primitiveCoords[prim+1];short bx=primitiveCoords[prim+2];short by=primitiveCoords[prim+3];if(moduleTypes[module]==6){graphics.drawLine(x,y,x+ax,y+ay);graphics.drawLine(x+ax,y+ay,x+bx,y+by);graphics.drawLine(x,y,x+bx,y+by);}else{graphics.fillTriangle(x,y,x+ax,y+ay,x+bx,y+by);}}break;}default:{break;}}graphics.setColor(BaseCanvas.savedColor);return;}else if(recordMode==1){if(x<boundsMinX){boundsMinX=x;}if(y<boundsMinY){boundsMinY=y;}if(x+w>boundsMaxX){boundsMaxX=x+w;}if(y+h>boundsMaxY){boundsMaxY=y+h;}return;}if(currentPalette==cachedPalette&&cachedAlphaFlags!=null){if(cachedAlphaFlags[module]!=(byte)cachedAlpha){boolean savedTrace=traceEnabled;traceEnabled=false;cacheFrame(currentPalette,module,module,-1);traceEnabled=savedTrace;cachedAlphaFlags[module]=(byte)cachedAlpha;}}if((w>0)&&(h>0)){if(graphics!=null){int clipX=graphics.getClipX();int clipY=graphics.getClipY();int clipWidth=graphics.getClipWidth();int clipHeight=graphics.getClipHeight();if(x+w<clipX||y+h<clipY||x>=clipX+clipWidth||y>=clipY+clipHeight){return;}}int[] pixels=null;Image image=null;if((spriteFlags&0x20000000)!=0){if((flags&4)!=0){int tmp=w;w=h;h=tmp;}if((spriteFlags&0x20000000)!=0){if((runtimeFlags&1)!=0){if(cachedRgbFrames==null||cachedRgbFrames[currentPalette]==null){cacheFrame(currentPalette,0,0,0);}if(checkOperation(cachedRgbFrames[currentPalette][0],x,y,w,h,0,0,0)){BaseCanvas.drawRgb(graphics,cachedRgbFrames[currentPalette][0],0,w,x,y,w,h,true);}}else{if(cachedImages==null||cachedImages[currentPalette]==null){cacheFrame(currentPalette,0,0,0);}short offX=0;short offY=0;if((spriteFlags&0x20)!=0){offX=moduleOffsetX[module];offY=moduleOffsetY[module];}image=cachedImages[currentPalette][0];if(checkOperation(image,x,y,w,h,midpTransforms[flags&7],offX,offY)){graphics.drawRegion(image,offX,offY,w,h,midpTransforms[flags&7],x,y,0);}}}}if(((spriteFlags&0x1000008)!=0)){if(((spriteFlags&0x1000008)!=0)){if(cachedImages!=null&&cachedImages[currentPalette]!=null){image=cachedImages[currentPalette][module];}if(cachedRgbFrames!=null&&cachedRgbFrames[currentPalette]!=null){pixels=cachedRgbFrames[currentPalette][module];}boolean alphaPalette=hasAlphaPalette;if((runtimeFlags&1)!=0){if(pixels==null){pixels=decodeModule(module);if(isDebugDraw()){debugColor=(currentPalette<<16)|module;}}if(Flags.alwaysTrue&&BaseCanvas.getRenderEffect()!=0){if((pixels=BaseCanvas.applyRenderEffect(graphics,pixels,x,y,origW,origH,flags,alphaPalette,useAltAlpha))==null){return;}alphaPalette=BaseCanvas.effectAlpha;w=BaseCanvas.effectWidth;h=BaseCanvas.effectHeight;}else{if(flags!=0){pixels=transformPixels(pixels,w,h,flags);}}if(checkOperation(pixels,x,y,w,h,0,0,0)){BaseCanvas.drawRgb(graphics,pixels,0,w,x,y,w,h,alphaPalette);}}else{if(image==null){int[] modulePixels=pixels;if(pixels==null){modulePixels=decodeModule(module);}if(modulePixels==null){return;}if(isDebugDraw()){debugColor=(currentPalette<<16)|module;}if(Flags.alwaysTrue&&BaseCanvas.getRenderEffect()!=0){if(Flags.alwaysTrue&&BaseCanvas.getRenderEffect()!=0){if((modulePixels=BaseCanvas.applyRenderEffect(graphics,modulePixels,x,y,origW,origH,flags,alphaPalette,useAltAlpha))==null){return;}alphaPalette=BaseCanvas.effectAlpha;w=BaseCanvas.effectWidth;h=BaseCanvas.effectHeight;}else{if(flags!=0){modulePixels=transformPixels(modulePixels,w,h,flags);}}BaseCanvas.drawRgb(graphics,modulePixels,0,w,x,y,w,h,alphaPalette);return;}else{if((flags&4)!=0){image=BaseCanvas.createRgbImage(modulePixels,h,w,hasAlphaPalette);}else{if(poolId==-1){BaseCanvas.log("Warning:sprite hasn't build and hasn't use pool");}image=BaseCanvas.createRgbImage(modulePixels,w,h,hasAlphaPalette);}}}if(Flags.alwaysTrue&&BaseCanvas.getRenderEffect()!=0){int[] effectPixels;if((effectPixels=BaseCanvas.applyImageRenderEffect(graphics,image,x,y,origW,origH,flags,alphaPalette,useAltAlpha))==null){return;}boolean effectAlpha=BaseCanvas.effectAlpha;int effectW=BaseCanvas.effectWidth;BaseCanvas.drawRgb(graphics,effectPixels,0,effectW,x,y,effectW,BaseCanvas.effectHeight,effectAlpha);return;}int width=image.getWidth();int height=image.getHeight();cacheImage(module,image);if(checkOperation(image,x,y,width,height,midpTransforms[flags&7],0,0)){if(midpTransforms[flags&7]==0){graphics.drawImage(image,x,y,0);}else{graphics.drawRegion(image,0,0,width,height,midpTransforms[flags&7],x,y,0);}}}}}}}
/**
 * Returns tempIntBuffer itself, so the next decode overwrites it; returns null when moduleOffsets
 * or pixelData is null. For 25840 with 16 colors, byte 0x23 gives index 3 repeated (0x23 >> 4) + 1
 * = 3 times. For 10225, a byte above 127 repeats the next index byte value - 128 times. For 22258,
 * a byte above 127 is followed by value - 128 literal indices, and a smaller byte repeats the next
 * index that many times.
 */
private int[] decodeModule(int module)
{ if(tempIntBuffer==null){tempIntBuffer=new int[255*255];}synchronized(tempIntBuffer){if(moduleOffsets==null){return null;}if(pixelData==null){return null;}decodeModulePixels(pixelData,getModuleOffset(module),getModuleWidth(module),getModuleHeight(module));return tempIntBuffer;}}
// Only the indexed run-length encodings are decoded; any other encoding is reported as not enabled.
private void decodeModulePixels(byte[] data,int offset,int w,int h)
{ int outIdx=0;int area=w*h;if(tempIntBuffer==null){tempIntBuffer=new int[255*255];}if((w*h)>tempIntBuffer.length){BaseCanvas.logError(new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(w).append(" x ").append(h).append(" = ").append((w*h)).append(" > ").append(tempIntBuffer.length).append(") !!!").toString());}if(palettes==null){return;}int[] palette=palettes[currentPalette];if(encodeFormat==25840){while(outIdx<area){int value;value=data[offset++]&0xFF;int color=palette[value&indexMask];int run=value>>indexShift;while((run--)>=0){tempIntBuffer[outIdx++]=color;}}}else if(encodeFormat==10225){while(outIdx<area){int value;if((value=(data[offset++]&0xFF))>127){int color=palette[data[offset++]&0xFF];value-=128;while((value--)>0){tempIntBuffer[outIdx++]=color;}}else{tempIntBuffer[outIdx++]=palette[value];}}}else if(encodeFormat==22258){while(outIdx<area){int value;if((value=(data[offset++]&0xFF))>127){value-=128;while((value--)>0){tempIntBuffer[outIdx++]=palette[data[offset++]&0xFF];}}else{int color=palette[data[offset++]&0xFF];while((value--)>0){tempIntBuffer[outIdx++]=color;}}}}else{switch(encodeFormat){
// Encodings not expanded above reach this switch, which logs a name for the known values before
// the error below is logged.
case -24281:BaseCanvas.log("    -. ENCODE_FORMAT_A256_I127RLE");break;
case -23978:BaseCanvas.log("    -. ENCODE_FORMAT_A256_I256RLE");break;
case -22976:BaseCanvas.log("    -. ENCODE_FORMAT_A256_I64RLE");break;
case 512:BaseCanvas.log("    -. ENCODE_FORMAT_I2");break;
case 1024:BaseCanvas.log("    -. ENCODE_FORMAT_I4");break;
case 5632:BaseCanvas.log("    -. ENCODE_FORMAT_I16");break;
case 10225:BaseCanvas.log("    -. ENCODE_FORMAT_I127RLE");break;
case 22018:BaseCanvas.log("    -. ENCODE_FORMAT_I256");break;
case 22258:BaseCanvas.log("    -. ENCODE_FORMAT_I256RLE");break;
case 25840:BaseCanvas.log("    -. ENCODE_FORMAT_I64RLE");break;
default:break;}BaseCanvas.logError(new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(encodeFormat).toString());}}
/**
 * Height from the last text measure or draw on any sprite, since the field is static.
 */
static final int getTextHeight(){return textHeightTotal;}
/**
 * data[0] is the bucket count, then one (char, frame) pair per bucket, then records of bucket, n
 * and n more pairs. A second record for the same bucket replaces the first one's pairs, because
 * each record rebuilds the bucket from its first pair. Metrics are then read from frame 0, so the
 * frames must already be loaded.
 */
final void loadModuleMaps(short[] data)
{ mapCount=data[0];moduleMaps=new short[mapCount][];int idx=1;for(int bucket=0;bucket<mapCount;bucket++){moduleMaps[bucket]=new short[2];moduleMaps[bucket][0]=data[idx++];moduleMaps[bucket][1]=data[idx++];}int cursor=idx;while(cursor<data.length){short key=data[cursor++];short count=data[cursor++];short[] entry=new short[2+count*2];entry[0]=moduleMaps[key][0];entry[1]=moduleMaps[key][1];for(int e=0;e<count;e++){entry[2+e*2]=data[cursor++];entry[2+e*2+1]=data[cursor++];}moduleMaps[key]=entry;}computeMetrics();}
/**
 * Looks in bucket ch % mapCount, first at the bucket's first pair, then at its extra pairs; with
 * 64 buckets 'A' (65) is in bucket 1. A character not found maps to frame 1.
 */
private int mapChar(int ch)
{ int bucket=ch%mapCount;if(moduleMaps[bucket][0]==ch){return moduleMaps[bucket][1];}int entryIdx=2;int length=moduleMaps[bucket].length;while(entryIdx<length&&(moduleMaps[bucket][entryIdx]!=ch)){entryIdx+=2;}if(entryIdx>=length){return 1;}return moduleMaps[bucket][entryIdx+1];}
/**
 * Metrics come from the y positions of frame 0's first three modules: y values -10, 2 and 5 give
 * baselineOffset 10, lineHeight 12 and lineGap 3.
 */
private void computeMetrics(){baselineOffset=-getFrameY(0,0);int lineAdvance=getFrameY(0,1);lineHeight=(baselineOffset+lineAdvance);computeSpacing();computeSpaceWidth();}
private void computeSpacing(){lineGap=(getFrameY(0,2)-getFrameY(0,1));}
/**
 * Space width is the x position of the first module of the frame mapped to ' ', not that module's
 * width.
 */
private void computeSpaceWidth(){spaceWidth=getFrameX(mapChar(32),0);}
// Index 0 holds the line count; each line then takes three entries: end index, width and packed palette/style flags.
// A text of n characters has at most n + 1 lines, so the buffer grows to 3n + 4 entries.
private short[] wrapText(String text,int maxWidth){if(wrapBuffer==null||wrapBuffer.length<text.length()*3+4){wrapBuffer=new short[text.length()*3+4];}int length=text.length();short lineWidth=0;short outIdx=1;short lastSpace=0;boolean italicSnap=italic;boolean underlineSnap=underlined;int paletteSnap=currentPalette;int spaceCount=0;short segWidth=0;boolean italicState=italic;boolean underlineState=underlined;int palette=currentPalette;if(palette>=4095){BaseCanvas.logError("Warning: WrapTextB formatting can only save palettes up to 4095");}int flagWord=(palette&0xFFF)|(italicState?4096:0)|(underlineState?8192:0);for(int pos=0;pos<length;pos++){char ch;if((ch=text.charAt(pos))==' '){lineWidth+=spaceWidth;lastSpace=(short)pos;italicSnap=italicState;spaceCount=1;segWidth=0;underlineSnap=underlineState;paletteSnap=palette;if(lineWidth>maxWidth){spaceCount=0;int scan=lastSpace;while((scan>=0)&&(text.charAt(scan)==' ')){scan--;lineWidth-=spaceWidth;}while((lastSpace<length)&&(text.charAt(lastSpace)==' ')){lastSpace++;}pos=--lastSpace;italicState=italicSnap;short t1=(short)(outIdx+1);wrapBuffer[outIdx]=(short)(lastSpace+1);short t2=(short)(t1+1);wrapBuffer[t1]=(short)(lineWidth-0);outIdx=(short)(t2+1);wrapBuffer[t2]=(short)flagWord;if(palette>=4095){BaseCanvas.logError("Warning: WrapTextB formatting can only save palettes up to 4095");}underlineState=underlineSnap;palette=paletteSnap;flagWord=(paletteSnap&0xFFF)|(italicSnap?4096:0)|(underlineSnap?8192:0);lineWidth=0;}}else if(ch=='\\'){pos++;char escChar;if((escChar=text.charAt(pos))=='^'){italicState=!italicState;}else if(escChar=='_'){underlineState=!underlineState;}else{int palIdx=escChar&0xFF;palIdx-=48;if(palIdx<paletteCount){palette=palIdx;}}}else if(ch=='\n'){short t1=(short)(outIdx+1);wrapBuffer[outIdx]=(short)pos;short t2=(short)(t1+1);wrapBuffer[t1]=lineWidth;lineWidth=0;segWidth=0;outIdx=(short)(t2+1);wrapBuffer[t2]=(short)flagWord;if(palette>=4095){BaseCanvas.logError("Warning: WrapTextB formatting can only save palettes up to 4095");}flagWord=(palette&0xFFF)|(italicState?4096:0)|(underlineState?8192:0);}else{int glyph;if(ch<' '){if(ch=='\1'){pos++;continue;}else if(ch=='\2'){glyph=text.charAt(++pos);}else{continue;}}else{glyph=mapChar(ch);}if(glyph>getFrameCount()){glyph=0;}int advance=getCharWidth(glyph)+charSpacing;if(italicState){advance++;}segWidth+=advance;lineWidth+=advance;if((lineWidth>maxWidth)&&(spaceCount!=0)){spaceCount=0;int scan=lastSpace;while((scan>=0)&&(text.charAt(scan)==' ')){scan--;lineWidth-=spaceWidth;}short t1=(short)(outIdx+1);wrapBuffer[outIdx]=(short)(lastSpace+1);short t2=(short)(t1+1);wrapBuffer[t1]=(short)(lineWidth-segWidth);outIdx=(short)(t2+1);wrapBuffer[t2]=(short)flagWord;if(palette>=4095){BaseCanvas.logError("Warning: WrapTextB formatting can only save palettes up to 4095");}underlineState=underlineSnap;palette=paletteSnap;flagWord=(paletteSnap&0xFFF)|(italicSnap?4096:0)|(underlineSnap?8192:0);lineWidth=0;pos=lastSpace;italicState=italicSnap;}}}short t1=(short)(outIdx+1);wrapBuffer[outIdx]=(short)length;short t2=(short)(t1+1);wrapBuffer[t1]=lineWidth;short t3=(short)(t2+1);wrapBuffer[t2]=(short)flagWord;wrapBuffer[0]=(short)(t3/3);return wrapBuffer;}
/**
 * Joins the wrapped lines with '\n', skipping it where a line already starts with '\n'; line ends
 * come from wrapBuffer entries 1, 4, 7 and so on, and escape codes stay in the result.
 */
final String getWrappedText(String text,int maxWidth){String result="";short start=0;short[] lines=wrapText(text,maxWidth);for(int line=0;line<lines[0];line++){if((start!=0)&&((start>=text.length())||(text.charAt(start)!='\n'))){result=new StringBuffer().append(result).append("\n").toString();}result=new StringBuffer().append(result).append(text.substring(start,lines[1+(line*3)])).toString();start=lines[1+(line*3)];}return result;}
final void measureText(String text){measureTextInternal(text,null);}
/**
 * Uses text when given, otherwise chars, over textStart to textEnd; textLimit is not applied here.
 * Each glyph adds its width plus charSpacing, plus 1 while italic, and a space adds spaceWidth. A
 * newline closes a line and adds lineGap + lineHeight. \\^ toggles italic, other backslash escapes
 * skip one char, \1 skips its argument, and \2 takes the next char as a frame number. Two glyphs
 * of width 5 with spacing 1 give 12, minus the trailing spacing, 11.
 */
private void measureTextInternal(String text,char [] chars)
{ if(text==null&&chars==null){return;}textMaxWidth=0;textHeightTotal=lineHeight;int width=0;int useString=text!=null?1:0;int start;if(textStart>=0){start=textStart;}else{start=0;}int end;if(useString!=0){if(textEnd>=0){end=textEnd;}else{end=text.length();}}else{if(textEnd>=0){end=textEnd;}else{end=chars.length;}}boolean italicFlag=italic;for(int idx=start;idx<end;idx++){char c;if((c=(useString!=0?text.charAt(idx):chars[idx]))=='\\'){idx++;if((useString!=0?text.charAt(idx):chars[idx])=='^'){italicFlag=!italicFlag;}}else{int glyph;if(c>' '){glyph=mapChar(c);}else{if(c==' '){width+=spaceWidth;continue;}if(c=='\n'){if(width>textMaxWidth){textMaxWidth=width;}width=0;textHeightTotal+=(lineGap+lineHeight);continue;}if(c=='\1'){idx++;continue;}if(c!='\2'){continue;}idx++;glyph=((useString!=0)?(text.charAt(idx)):(chars[idx]));}width+=(getCharWidth(glyph)+charSpacing);if(italicFlag){width++;}}}if(width>textMaxWidth){textMaxWidth=width;}if(textMaxWidth>0){textMaxWidth-=charSpacing;}}
/**
 * Puts back the palette that was current before the call once drawing ends.
 */
final void drawText(Graphics graphics,String text,int x,int y,int flags){drawText(graphics,text,x,y,flags,true);}
private void drawText(Graphics graphics,String text,int x,int y,int flags,boolean save){drawTextInternal(graphics,text,null,x,y,flags,save);}
/**
 * Measures first so that anchor bits can shift the start: 8 right-aligns and 1 centres by
 * textMaxWidth, 0x20 bottom-aligns and 2 centres by textHeightTotal. Underline paints the '_'
 * glyph centred under each glyph and space; italic paints each glyph a second time one pixel to
 * the right. \\_ and \\^ flip the sprite's own underlined and italic fields, which stay changed
 * after the call. Any other backslash escape picks palette char - '0'.
 */
private void drawTextInternal(Graphics graphics,String text,char [] chars,int x,int y,int flags,boolean save)
{ BaseCanvas.profileBegin("DrawString");if(text==null&&chars==null){return;}int startY=y+baselineOffset;int useString=text!=null?1:0;measureTextInternal(text,chars);if((flags&0x2B)!=0){if((flags&8)!=0){x-=textMaxWidth;}else if((flags&1)!=0){x-=textMaxWidth>>1;}if((flags&0x20)!=0){startY-=textHeightTotal;}else if((flags&2)!=0){startY-=textHeightTotal>>1;}}int curX=x;int curY=startY;if(save){savedPalette=currentPalette;}int start;if(textStart>=0){start=textStart;}else{start=0;}int end;if(useString!=0){if(textEnd>=0){end=textEnd;}else{end=text.length();}}else{if(textEnd>=0){end=textEnd;}else{end=chars.length;}}if((textLimit>=0)&&(end>textLimit)){end=textLimit;}for(int idx=start;idx<end;idx++){char c;if((c=(useString!=0?text.charAt(idx):chars[idx]))=='\\'){idx++;char escChar;if((escChar=(useString!=0?text.charAt(idx):chars[idx]))=='_'){underlined=!underlined;}else if(escChar=='^'){italic=!italic;}else{setPalette((escChar&0xFF)-48);}}else{int glyph;if(c>' '){glyph=mapChar(c);}else{if(c==' '){if(underlined){int underGlyph=mapChar(95);paintFrameAt(graphics,underGlyph,curX+((spaceWidth-getCharWidth(underGlyph))>>1),curY,0);}curX+=spaceWidth;continue;}if(c=='\n'){curX=x;curY+=(lineGap+lineHeight);continue;}if(c=='\1'){idx++;char paletteChar;if((paletteChar=(useString!=0?text.charAt(idx):chars[idx]))<paletteCount){setPalette(paletteChar);}if(paletteChar=='\u00ff'){currentPalette=savedPalette;}continue;}if(c!='\2'){continue;}idx++;glyph=((useString!=0)?(text.charAt(idx)):(chars[idx]));}paintFrameAt(graphics,glyph,curX,curY,0);if(underlined){int underGlyph=mapChar(95);paintFrameAt(graphics,underGlyph,curX+((getCharWidth(glyph)-getCharWidth(underGlyph))>>1),curY,0);}if(italic){curX++;paintFrameAt(graphics,glyph,curX,curY,0);}curX+=(getCharWidth(glyph)+charSpacing);}}if(save){currentPalette=savedPalette;}BaseCanvas.profileEnd();}
// Every glyph is measured by the first module of its frame.
private final int getCharWidth(int glyph)
{ return getFrameModuleWidth(glyph,0);}
/**
 * An index out of range selects palette 0 rather than keeping the current one.
 */
final void setPalette(int index){if((index<paletteCount)&&(index>=0)){currentPalette=index;}else{currentPalette=0;}}
/**
 * The mode follows the sprite state: useAltAlpha scales the existing alpha, otherwise
 * hasAlphaPalette leaves transparent and 0xFF00FF entries alone.
 */
final void setAlpha(int palette,int alpha)
{ modifyPaletteAlpha(palette,alpha,hasAlphaPalette,useAltAlpha);}
/**
 * For per-module palettes it edits palettes[palette] in place. Scaling sets alpha to old * alpha
 * >> 8, so 255 and 128 give 127; the skip mode alters only entries that are visible and not
 * 0xFF00FF; the plain mode sets every entry. The single-image branch edits packedPalette instead.
 * Cached images are not rebuilt here, so changes show after cacheFrame runs again.
 */
private void modifyPaletteAlpha(int palette,int alpha,boolean skipKey,boolean scale)
{ if(palette<0){BaseCanvas.logError("ModifyPaletteAlpha: Trying to modify palette of negative index!");}if(palette>=paletteCount){BaseCanvas.logError(new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(palette).toString());}if((spriteFlags&0x1000000)!=0){if(palettes==null){BaseCanvas.logError("ModifyPaletteAlpha: This palette data is null!");}int length=palettes[palette].length;if(scale){int c=length-1;while(c>=0){int oldAlpha;int newAlpha;int alphaBits=(((newAlpha=(((oldAlpha=(palettes[palette][c]>>24)&0xFF)*alpha)>>8))&0xFF)<<24);palettes[palette][c]=alphaBits|(palettes[palette][c]&0xFFFFFF);c--;}}else if(skipKey){int alphaBits=(alpha&0xFF)<<24;int c=length-1;while(c>=0){if(!(((palettes[palette][c]&0xFFFFFF)==0xFF00FF))&&(((palettes[palette][c]>>24)!=0))){palettes[palette][c]=alphaBits|(palettes[palette][c]&0xFFFFFF);}c--;}}else{int alphaBits=(alpha&0xFF)<<24;int c=length-1;while(c>=0){palettes[palette][c]=alphaBits|(palettes[palette][c]&0xFFFFFF);c--;}}}else if((spriteFlags&0x20000000)!=0){if(packedPalette==null){BaseCanvas.logError("ModifyPaletteAlpha: This palette data is null!");}int entrySize;int colorCount;if((colorCount=((entrySize=packedPalette.length/paletteCount)/4))*4==entrySize){BaseCanvas.logError("ModifyPaletteAlpha: This palette format data is not 8888!");}int base=palette*entrySize;if(scale){int c=colorCount-1;while(c>=0){int curAlpha=packedPalette[base+(c*4)+3]&0xFF;int scaled=(curAlpha*alpha)>>8;packedPalette[base+(c*4)+3]=(byte)(scaled&255);c--;}}else if(skipKey){int alphaBits=(alpha&0xFF)<<24;int c=colorCount-1;while(c>=0){int curAlpha=packedPalette[base+(c*4)+3]&0xFF;if(!((((packedPalette[base+(c*4)+0]&0xFF)&((packedPalette[base+(c*4)+1]&0xFF)<<8)&((packedPalette[base+(c*4)+2]&0xFF)<<16)&0xffffff))==0xFF00FF)&&(((curAlpha!=0)))){packedPalette[base+(c*4)+3]=(byte)(alphaBits|curAlpha);}c--;}}else{int alphaBits=(alpha&0xFF)<<24;int c=colorCount-1;while(c>=0){int curAlpha=packedPalette[base+(c*4)+3]&0xFF;packedPalette[base+(c*4)+3]=(byte)(alphaBits|curAlpha);c--;}}}}
/**
 * Each visible entry that is not 0xFF00FF gets as its alpha the red channel of the same entry in
 * sourcePalette: a source entry of 0x00800000 gives alpha 0x80. Setting useAltAlpha makes later
 * setAlpha calls scale.
 */
private void modifyPaletteAlphaFrom(int palette,int sourcePalette)
{ if(palette<0){BaseCanvas.logError("ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");}if(palette>=paletteCount){BaseCanvas.logError(new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ").append(palette).toString());}if(sourcePalette<0){BaseCanvas.logError("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");}if(sourcePalette>=paletteCount){BaseCanvas.logError(new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ").append(sourcePalette).toString());}hasAlphaPalette=true;useAltAlpha=true;if((spriteFlags&0x1000000)!=0){{int c=0;while(c<palettes[palette].length){if(!(((palettes[palette][c]&0xFFFFFF)==0xFF00FF))&&(((palettes[palette][c]>>24)!=0))){palettes[palette][c]&=0xffffff;palettes[palette][c]|=((palettes[sourcePalette][c]&0xff0000)<<8);}c++;}}}else if((spriteFlags&0x20000000)!=0){if(packedPalette==null){BaseCanvas.logError("ModifyPaletteAlpha: This palette data is null!");}int entrySize;int colorCount;if((colorCount=((entrySize=packedPalette.length/paletteCount)/4))*4==entrySize){BaseCanvas.logError("ModifyPaletteAlpha: This palette format data is not 8888!");}int base=palette*entrySize;int srcBase=sourcePalette*entrySize;{int c=0;while(c<colorCount){int curAlpha=packedPalette[base+(c*4)+3]&0xFF;if(!((((packedPalette[base+(c*4)+0]&0xFF)&((packedPalette[base+(c*4)+1]&0xFF)<<8)&((packedPalette[base+(c*4)+2]&0xFF)<<16)&0xffffff))==0xFF00FF)&&(((curAlpha!=0)))){packedPalette[base+(c*4)+3]=packedPalette[srcBase+(c*4)+3];}c++;}}}}
/**
 * Uses the last palette as the alpha source.
 */
final void applyAlphaFromLastPalette(int palette)
{ modifyPaletteAlphaFrom(palette,paletteCount-1);}
/**
 * Works module by module on palette 0's cache only. Each visible pixel takes as its alpha the low
 * byte of the source pixel at the same position, so the source needs a palette-0 cache in the same
 * mode.
 */
final void copyAlphaFromSprite(Sprite source,boolean rgb)
{ if(rgb){for(int i=0;i<cachedRgbFrames[0].length;i++){copyFrameAlpha(i,source,i,rgb);}hasAlphaPalette=true;}else{for(int i=0;i<cachedImages[0].length;i++){copyFrameAlpha(i,source,i,rgb);}}}
/**
 * Gives every non-transparent pixel of palette 0's cached modules the new alpha. In Image mode
 * each image is read back with getRGB and replaced by a new image, stored directly in cachedImages
 * without going through cacheImage.
 */
final void setAlphaAll(int alpha,boolean rgb)
{ if(rgb){for(int frame=0;frame<cachedRgbFrames[0].length;frame++){for(int px=0;px<cachedRgbFrames[0][frame].length;px++){if((cachedRgbFrames[0][frame][px]>>24)!=0){cachedRgbFrames[0][frame][px]=(cachedRgbFrames[0][frame][px]&0xFFFFFF)|((alpha&0xFF)<<24);}}}hasAlphaPalette=true;}else{for(int frame=0;frame<cachedImages[0].length;frame++){Image image;int width=(image=cachedImages[0][frame]).getWidth();int height=image.getHeight();int[] argb=new int[width*height];image.getRGB(argb,0,width,0,0,width,height);for(int y=0;y<height;y++){for(int x=0;x<width;x++){if((argb[y*width+x]>>24)!=0){argb[y*width+x]=(argb[y*width+x]&0xFFFFFF)|((alpha&0xFF)<<24);}}}cachedImages[0][frame]=Image.createRGBImage(argb,width,height,true);}}}
// Pixels beyond the source's image keep their own alpha.
private void copyFrameAlpha(int frame,Sprite source,int sourceFrame,boolean rgb)
{ if(rgb){{int px=0;while(px<cachedRgbFrames[0][frame].length&&px<source.cachedRgbFrames[0][frame].length){if((cachedRgbFrames[0][frame][px]>>24)!=0){cachedRgbFrames[0][frame][px]=(cachedRgbFrames[0][frame][px]&0xFFFFFF)|((source.cachedRgbFrames[0][frame][px]&0xFF)<<24);}px++;}}}else{Image image=cachedImages[0][frame];Image sourceImage=source.cachedImages[0][sourceFrame];int width=image.getWidth();int height=image.getHeight();int sourceWidth=sourceImage.getWidth();int sourceHeight=sourceImage.getHeight();if((width>sourceWidth)||(height>sourceHeight)){BaseCanvas.log("Modify image transparency error!transparency image smaller than source image!");}int[] argb=new int[width*height];int[] sourceArgb=new int[sourceWidth*sourceHeight];image.getRGB(argb,0,width,0,0,width,height);sourceImage.getRGB(sourceArgb,0,sourceWidth,0,0,sourceWidth,sourceHeight);for(int y=0;y<height;y++){for(int x=0;x<width;x++){if((x<sourceWidth)&&(y<sourceHeight)&&(argb[y*width+x]>>24)!=0){argb[y*width+x]=(argb[y*width+x]&0xFFFFFF)|((sourceArgb[y*sourceWidth+x]&0xFF)<<24);}}}cachedImages[0][frame]=Image.createRGBImage(argb,width,height,true);}}
/**
 * Gate before each image draw: false for a null image and true in recordMode 0. In recordMode 2 it
 * stores image, position, size and transform in the deferred arrays and returns false so nothing
 * is drawn; other modes also return false.
 */
private boolean checkOperation(Object img,int x,int y,int w,int h,int flags,int offX,int offY)
{ if(img==null){BaseCanvas.log("ERROR\t\t: CheckOperation img is null");return false;}if(recordMode==0){return true;}if(recordMode==2){deferredImages[deferredFrame][deferredCount]=img;deferredX[deferredFrame][deferredCount]=(short)x;deferredY[deferredFrame][deferredCount]=(short)y;deferredW[deferredFrame][deferredCount]=(short)w;deferredH[deferredFrame][deferredCount]=(short)h;deferredFlags[deferredFrame][deferredCount]=flags;deferredCount++;return false;}return false;}
/**
 * Applies flag bits 1 to 7 to a w by h block, with w and h already swapped for rotations, writing
 * into the other scratch buffer. Case 1 mirrors each row, case 2 reverses row order (w 3, h 2
 * copies source row 0 to output row 1), and case 3 reverses the whole array. Cases 4 to 7 read
 * source rows h long with stride h.
 */
static int[] transformPixels(int[] pixels,int w,int h,int flags)
{ if(((flags&7)==0)){return pixels;}int[] out=getPixelBuffer(pixels);int outIdx=0;int inOff=0;switch(flags&7){case 1:{int dst=w*h;int src=w*(h-1);int row=h;while(--row>=0){int col=w;while(--col>=0){dst--;out[dst]=pixels[src++];}src-=w<<1;}break;}case 2:{int dst=(h-1)*w;int row=h;while(--row>=0){System.arraycopy(pixels,inOff,out,dst,w);dst-=w;inOff+=w;}break;}case 3:{int idx=(w*h)-1;while(idx>=0){out[outIdx++]=pixels[idx--];}break;}case 4:{int dst=w*h;int row=h;while(--row>=0){int src=row;int col=w;while(--col>=0){dst--;out[dst]=pixels[src];src+=h;}}break;}case 5:{int dst=w*h;int row=h;while(--row>=0){int src=(h-1)-row;int col=w;while(--col>=0){dst--;out[dst]=pixels[src];src+=h;}}break;}case 6:{int dst=w*h;int src=dst-1;int row=h;while(--row>=0){int srcCol=src--;int col=w;while(--col>=0){dst--;out[dst]=pixels[srcCol];srcCol-=h;}}break;}case 7:{int dst=w*h;int src=dst-h;int row=h;while(--row>=0){int srcCol=src++;int col=w;while(--col>=0){dst--;out[dst]=pixels[srcCol];srcCol-=h;}}break;}default:{break;}}return out;}
/**
 * Fields stay unset until load fills them.
 */
Sprite(){}
/**
 * Reports each header bit among 2, 0x10, 0x2000, 0x4000 and 8 as an error; the section readers
 * have no branch for any of them.
 */
private static final void validateFlags(int flags)
{ if((flags&2)!=0){BaseCanvas.logError("Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");}if((flags&0x10)!=0){BaseCanvas.logError("Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleXYShort is FALSE!");}if((flags&0x2000)!=0){BaseCanvas.logError("Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");}if((flags&0x4000)!=0){BaseCanvas.logError("Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");}if((flags&8)!=0){BaseCanvas.logError("Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");}}
static{initTables();}
}
