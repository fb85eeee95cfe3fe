/*
 * Loads a tile map from a data stream and draws it as a scrolling view that can shake, with tile
 * layer groups and tiled animation overlays. loadMap reads the stream in a fixed order: header,
 * animation entries, collision grid and tile layers, then the tile sheet and the animation frames.
 * Each frame, update advances the shake and then the camera, and paint draws the entries listed in
 * animData. All axis geometry lives in the static viewState table, which every instance and every
 * static accessor shares; row 0 is x and row 1 is y. When header[0] is 1, the visible tiles are
 * kept in an offscreen ring buffer that update patches one strip at a time; otherwise paint draws
 * the layers directly each frame.
 */
package app.game.world;

import app.game.io.DataReader;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextMetrics;
import java.io.IOException;

public final class TileMap
{

    /** 地图数据 */
    private byte[]         header;
    
    /**
     * Four bytes per paint entry, header[9] entries in all. Byte 0 has flag bits in its high
     * nibble (0x10 repeat along x, 0x20 repeat along y) and a placement mode in its low nibble.
     * Bytes 1 and 2 are signed x and y speeds. Byte 3 has the kind in its high nibble (16 for a
     * tile layer group, 32 for an animation) and the group or animation index in its low nibble.
     */
    private byte[] animData;
    /**
     * Running position of each animation: x at index, y at index + header[11], so 2 * header[11]
     * shorts. Paint modes 2 and 3 accumulate into it across paint calls.
     */
    private short[] animState;

    /**
     * Per-cell bytes read by getTileAt and written by setTile, indexed [row][column], with
     * header[4] rows and header[3] columns.
     */
    private byte[][] collisionGrid;
    /**
     * Number of layers in each of the header[10] layer groups.
     */
    private byte[] layerDepths;
    /**
     * Indexed [group][layer][row][byte]. Each row is 2 * header[7] bytes: the first header[7]
     * bytes are tile numbers (0 is empty, n draws sheet frame n - 1), and the second half holds
     * the matching per-tile value passed as the last argument of drawTile.
     */
    private byte[][][][] tileLayers;
    /**
     * Indexed by layer number only, so one entry covers that layer in every group; paintLayer
     * skips a layer whose entry is 1.
     */
    private byte[] layerSkip;
    /**
     * Four shorts per animation. In paintAnimated's visibility test the first pair is added to the
     * position; the second pair is the repeat period, and paint mode 4 also uses it as the frame
     * width.
     */
    private short[] frameRects;
    /**
     * Number of pieces drawn per animation. A count of zero leaves that animation's offset and
     * sequence arrays null.
     */
    private short[] frameCounts;
    /**
     * Per-piece offsets from the animation position; frameOffsetY holds the y offsets in the same
     * order.
     */
    private short[][] frameOffsetX;
    private short[][] frameOffsetY;
    /**
     * Holds 2 * count bytes per animation. The first count bytes pick an entry of animSheets and
     * the second count bytes give the frame within that sheet, piece by piece.
     */
    private byte[][] frameSeq;
    /**
     * Name of the last tile sheet loaded; loadTileSet compares against it to decide whether to
     * reload.
     */
    private String imageName = "";
    /**
     * loadMap compares against this name and skips all reading when it matches.
     */
    private String mapName = "";
    /**
     * While true, paint modes 1 and 3 keep animations at y 0 instead of letting them follow
     * vertical scrolling.
     */
    private boolean lockVertical = true;
    public static byte defaultShiftX = 4;
    public static byte defaultShiftY = 4;
    /** 地图集图片 */
    private SpriteSheet mapImage;
    /** 动画集图片 */
    private SpriteSheet[] animSheets;
    
    /** 地图显示区间数据 */
    private static short[][] viewState = new short[2][19];
    /**
     * Ring buffer used when header[0] is 1, sized viewState[0][10] by viewState[1][10]. loadMap
     * creates it only when it is null, so its size comes from the viewport and tile size at the
     * first buffered load.
     */
    private SpriteSheet viewImage;
    /**
     * Painter onto viewImage, released together with it in freeView; renderView and update draw
     * through it.
     */
    private Painter viewGraphics;
    /**
     * Camera settings per axis, x in column 0 and y in column 1. Row 0 is the minimum scroll, row
     * 1 the maximum scroll, row 2 the per-frame speed limit, row 3 the focus offset, row 4 the
     * follow window size and row 5 the target scroll. Row 6 instead holds the followed actor's
     * layer and index.
     */
    private short[][] cameraParams = new short[7][2];
    /**
     * 0 keeps the camera still. 1 moves toward cameraParams row 5 and falls back to 0 once
     * settled. 2 follows the actor in row 6 on every update.
     */
    private byte cameraMode;
    /**
     * Read only by loadTileSet. While true, the sheet is reloaded even under the same name, and it
     * is loaded with the table of tiles the layers use.
     */
    private boolean needsFullLoad = true;
    /**
     * Current shake displacement; paint adds it to the buffered blit, and the getters expose it.
     */
    private byte pixelOffsetX;
    private byte pixelOffsetY;
    /**
     * Remaining shake amplitude. While non-zero, startShake ignores new requests.
     */
    private byte shakeAmplitudeX;
    private byte shakeAmplitudeY;
    /**
     * Decay per shake-type-2 step. It is halved after each use but never drops below 1.
     */
    private byte shakeStepX;
    private byte shakeStepY;
    /**
     * Frame limit for the shake; 0 or a negative value never ends the shake by time.
     */
    private short shakeDuration;
    /**
     * 0 none, 1 random, 2 decaying, 3 alternating; update interprets it.
     */
    private byte shakeType;
    /**
     * Frames counted since startShake; its low bits select the offsets in types 2 and 3.
     */
    private short shakeElapsed;
    /**
     * Viewport restored by stopShake; these defaults apply if no shake has started.
     */
    private short savedX = 0;
    private short savedY = 0;
    private short savedWidth = 240;
    private short savedHeight = 320;

    /**
     * Writes one collisionGrid cell, row from tileY and column from tileX. Coordinates outside the
     * grid throw ArrayIndexOutOfBoundsException.
     */
    public final void setTile(int tileX, int tileY, byte tileIndex){
    	collisionGrid[tileY][tileX] = tileIndex;
    }
    
    /**
     * Returns header[1] - 1 as loadMap stores it in viewState[0][15]; the value is zero before any
     * load.
     */
    public static final int getTileMaskX(){
        return viewState[0][15];
    }

    public static final int getTileMaskY(){
        return viewState[1][15];
    }

    /**
     * 销毁地图
     */
    protected final void destroy(){
        // Frees the same state as clearAll. The static viewState keeps its values for the next
        // map.
        clearAll();
    }

    /**
     * Drops the animation frame tables. The loop count is header[11], so this must run while
     * header is still set; that is why freeLayers calls it before clearing header.
     */
    private void freeFrames(){
        if(null != frameCounts){
            for(int i = 0; i < header[11]; i++){
                if(null != frameSeq){
                    frameOffsetX[i] = null;
                    frameOffsetY[i] = null;
                    frameSeq[i] = null;
                }
            }
            frameCounts = null;
            frameRects = null;
            frameOffsetX = null;
            frameOffsetY = null;
            frameSeq = null;
        }
    }

    /**
     * Releases all per-map arrays. header is cleared last because freeFrames and the collisionGrid
     * loop still read header[11] and header[4].
     */
    private void freeLayers(){
        freeFrames();
        if(null != tileLayers){
            for(int i = 0; i < tileLayers.length; i++){
                if(null != tileLayers[i]){
                    for(int j = 0; j < tileLayers[i].length; j++){
                        if(null != tileLayers[i][j]){
                            for(int k = 0; k < tileLayers[i][j].length; k++){
                                tileLayers[i][j][k] = null;
                            }
                            tileLayers[i][j] = null;
                        }
                    }
                    tileLayers[i] = null;
                }
            }
            tileLayers = null;
        }
        layerDepths = null;
        layerSkip = null;
        if(null != collisionGrid){
            for(int i = 0; i < TextMetrics.toUnsigned(header[4]); i++){
                collisionGrid[i] = null;
            }
            collisionGrid = null;
        }
        animData = null;
        animState = null;
        header = null;
    }
    
    /**
     * 清空地图
     */
    protected final void clearAll(){
        // This order keeps header alive for freeFrames; the second freeFrames inside freeLayers
        // does nothing, since frameCounts is already null. Clearing both names forces the next
        // loadMap and loadTileSet to read again even for the same names.
        freeImage();
        freeAnimSheets();
        freeFrames();
        freeLayers();
        imageName = "";
        mapName = "";
        freeView();
    	
    }

    /**
     * 设置绘图区域
     */
    public static void setViewport(int x, int y, int width, int height){
        // Per axis, slot 0 holds the screen origin, slot 1 the size and slot 14 the far edge
        // (origin + size); paintAnimated tests against slot 14. Example: x 0 and width 240 give a
        // right edge of 240. The table is static, so the change applies to every instance.
        viewState[0][0] = (short)x;
        viewState[1][0] = (short)y;
        viewState[0][1] = (short)width;
        viewState[1][1] = (short)height;
        viewState[0][14] = (short)(viewState[0][0] + viewState[0][1]);
        viewState[1][14] = (short)(viewState[1][0] + viewState[1][1]);
    }
    /**释放图片*/
    private void freeImage(){
        if(null != mapImage){
            mapImage.reset();
            mapImage = null;
        }
    }

    /**
     * 释放动画图片
     */
    private void freeAnimSheets(){
        if(null != animSheets){
            for(int i = 0; i < animSheets.length; i++){
                if(null != animSheets[i]){
                    animSheets[i].reset();
                    animSheets[i] = null;
                }
            }
            animSheets = null;
        }
    }

    /**
     * 加载动画
     * @param dataReader 地图文件
     * @throws IOException
     */
    private void loadAnimations(DataReader dataReader)
            throws IOException{
        // Reads the block that follows the tile layers: a sheet count byte, one name per sheet,
        // then for each animation a piece count, four rect shorts, 2 * count sequence bytes and
        // count x/y offset pairs. Nothing is read when header[11] <= 0. A count byte of 0, or one
        // above 127 (negative as a signed byte), frees all animation data.
        if(header[11] <= 0){
            freeFrames();
            freeAnimSheets();
        } else{
            byte sheetCount;
            if((sheetCount = dataReader.readByte()) <= 0){
                freeFrames();
                freeAnimSheets();
            } else{
                /*如果纹理为空或者纹理的数量小于动画将要创建的纹理数量，
                 * 则释放纹理然后创建新的*/
                if(null != animSheets){
                    // An existing array is kept when it is large enough; the loop below resets
                    // slots beyond sheetCount so sheets from the previous map do not remain.
                    if(sheetCount > animSheets.length){
                        freeAnimSheets();
                        animSheets = new SpriteSheet[sheetCount];
                    } 
                } else {
                    //新建动画纹理
                    animSheets = new SpriteSheet[sheetCount];
                }
                for(int i = 0; i < animSheets.length; i++){
                    if(i < sheetCount){
                        //读取纹理
                        String name = dataReader.readUtf8String();
                        // Each sheet name gets .dat appended before SpriteSheet.loadImage is
                        // called.
                        animSheets[i] = SpriteSheet.loadImage((new StringBuffer(String.valueOf(
                        		name))).append(".dat").toString());
                    } else if(null != animSheets[i]){
                        //释放动画图片
                        animSheets[i].reset();
                        animSheets[i] = null;
                    }
                }
                //帧数
                frameCounts = new short[header[11]];
                // Four rect shorts per animation, so animation j uses slots 4j to 4j + 3;
                // animation 2 uses 8 to 11.
                frameRects = new short[header[11] << 2];
                frameOffsetX = new short[header[11]][];
                frameOffsetY = new short[header[11]][];
                frameSeq = new byte[header[11]][];
                
                for(int j = 0; j < header[11]; j++){
                    frameCounts[j] = dataReader.readShort();
                    frameRects[j << 2] = dataReader.readShort();
                    frameRects[(j << 2) + 1] = dataReader.readShort();
                    frameRects[(j << 2) + 2] = dataReader.readShort();
                    frameRects[(j << 2) + 3] = dataReader.readShort();
                    if(frameCounts[j] > 0){
                        frameOffsetX[j] = new short[frameCounts[j]];
                        frameOffsetY[j] = new short[frameCounts[j]];
                        // In the stream the sequence bytes come before the offsets, so this read
                        // must precede the offset loop.
                        frameSeq[j] = new byte[frameCounts[j] << 1];
                        frameSeq[j] = dataReader.readBytes(frameSeq[j], 0, frameCounts[j] << 1);
                        for(int k = 0; k < frameCounts[j]; k++){
                            frameOffsetX[j][k] = dataReader.readShort();
                            frameOffsetY[j][k] = dataReader.readShort();
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载地图纹理
     * @param mapImgName
     * @throws IOException
     */
    private void loadTileSet(String mapImgName)
            throws IOException{
        // Reloads when the name differs or needsFullLoad is set. The previous sheet is freed only
        // when the name differs.
        boolean isSame = mapImgName.equals(imageName);
        if(!isSame || needsFullLoad){
            imageName = null;
            imageName = mapImgName;
            if(!isSame){
                freeImage();
            }
            if(needsFullLoad){
                // 256 flags cover every unsigned tile byte. Tile number n marks slot n - 1, so
                // byte 255 marks slot 254 and empty byte 0 marks nothing.
                boolean usedTiles[] = new boolean[256];
                // 标记地图中用到的地块
                for(int group = 0; group < header[10]; group++){
                    for(int layer = 0; layer < layerDepths[group]; layer++){
                        for(int row = 0; row < TextMetrics.toUnsigned(header[8]); row++){
                            for(int col = 0; col < TextMetrics.toUnsigned(header[7]); col++){
                                int idx;
                                if((idx = TextMetrics.toUnsigned(tileLayers[group][layer][row][col])) > 0){
                                    usedTiles[idx - 1] = true;
                                }
                            }
                        }
                    }
                }
                //加载地块图片
                mapImage = new SpriteSheet();
                mapImage.load((new StringBuffer(String.valueOf(
                		imageName))).append(".dat").toString(), usedTiles);
                // Returning here skips the plain whole-sheet load below, which runs only when
                // needsFullLoad is false.
                return;
            }
            //加载地块图片
            mapImage = new SpriteSheet();
            mapImage.loadImageFile((new StringBuffer(String.valueOf(
            		imageName))).append(".dat").toString());
        }
    }

    /**
     * @param axis 0 为水平，1 为垂直
     */
    private static void computeAxisOffset(byte axis)
    {
    	/*地图尺寸小于显示范围*/
        if(viewState[axis][2] <= viewState[axis][1]){
        	/*s(0): 0, 说明没有卷动*/
            viewState[axis][13] = 0;
            // A map no larger than the view is centered: slot 6 (draw origin) becomes half the
            // leftover space, and the first visible tile (slot 7) and scroll (slot 3) reset to 0.
            // Example: a 160-pixel map in a 240-pixel view starts 40 pixels in.
            viewState[axis][3] = 0;
            viewState[axis][7] = 0;
            viewState[axis][6] = (short)((viewState[axis][1] - viewState[axis][2]) / 2);
            return ;
        }
        // A negative scroll pushes the drawing forward by that amount from tile 0. Example: origin
        // 0 and scroll -8 start drawing at 8.
        if(viewState[axis][3] < 0){
            viewState[axis][6] = (short)(viewState[axis][0] - viewState[axis][3]);
            viewState[axis][7] = 0;
            return ;
        }
        // Slot 7 takes MathUtils.divByPowerOfTwo of the scroll by the tile size in slot 9. Slot 6
        // subtracts the matching modByPowerOfTwo from the origin, so the partly scrolled leading
        // tile still starts off-origin.
        viewState[axis][7] = (short)MathUtils.divByPowerOfTwo(viewState[axis][3], viewState[axis][9]);
        viewState[axis][6] = (short)(viewState[axis][0] -
                                     MathUtils.modByPowerOfTwo(viewState[axis][3], viewState[axis][9]));
    }
    
    /**
     * Recomputes draw origin and first tile for x, then y, after any scroll change outside
     * updateAxisScroll.
     */
    private void computeBothAxes(){
    	computeAxisOffset((byte)0);
        computeAxisOffset((byte)1);
    }
    
    /**
     * 绘制图层纹理
     * @param group 图层组索引
     */
    private void paintLayer(Painter painter, int group, int drawStartX, 
    		int drawStartY, int colStart, int rowStart,int colCount, int rowCount, 
    		int viewX, int viewY, int viewWidth, int viewHeight,boolean wrap){
        // Draws every layer of the group, tile by tile, starting at (drawStartX, drawStartY) and
        // covering colCount by rowCount tiles from (colStart, rowStart). The step position is
        // tested against viewX + viewWidth and viewY + viewHeight. When wrap is true, a position
        // reaching that limit restarts at 0, which is how strips wrap inside the ring buffer;
        // otherwise the row or column stops there.
        int tile = 0;
        int rowEnd;
        // The ends are computed and clamped to the layer size before negative starts are raised to
        // 0, so a negative start shortens the span. Example: start -2 with count 5 covers tiles 0
        // to 2.
        if((rowEnd = rowStart + rowCount) >= TextMetrics.toUnsigned(header[8])){
            rowEnd = TextMetrics.toUnsigned(header[8]);
        }
        int colEnd;
        if((colEnd = colStart + colCount) >= TextMetrics.toUnsigned(header[7])){
            colEnd = TextMetrics.toUnsigned(header[7]);
        }
        if(colStart < 0){
            colStart = 0;
        }
        if(rowStart < 0){
            rowStart = 0;
        }
        int viewRight = viewX + viewWidth;
        int viewBottom = viewY + viewHeight;
        int startX = drawStartX;
        for(int layer = 0; layer < layerDepths[group]; layer++){
            // Because layerSkip is indexed by layer number only, skipping a layer hides it in
            // every group.
            if(layerSkip[layer] != 1){
                int drawY = drawStartY;
                for(int row = rowStart; row < rowEnd; row++){
                    int drawX = startX;
                    for(int col = colStart; col < colEnd; col++){
                        try{
                            // Tile 0 is empty. Tile n draws sheet frame n - 1, using the value
                            // stored at column + header[7] in the same row.
                            if((tile = TextMetrics.toUnsigned(tileLayers[group][layer][row][col])) > 0){
                                painter.drawTile(mapImage,tile - 1, drawX, drawY, 0, 
                                		tileLayers[group][layer][row][col + TextMetrics.toUnsigned(header[7])]);
                            }
                            // drawX advances by the tile width in viewState[0][9] even for empty
                            // tiles, which keeps the columns aligned.
                            if((drawX += viewState[0][9]) >= viewRight){
                                if(wrap){
                                    drawX = 0;
                                } else{
                                    break;
                                }
                            }
                        } catch(Exception exception){
                            (new StringBuffer(String.valueOf(tileLayers[group][layer][row].length))).append("/")
                                    .append(col + TextMetrics.toUnsigned(header[7])).toString();
                            (new StringBuffer("loopimage:")).append(tile - 1).append("/")
                                    .append(mapImage.getFrameCount()).toString();
                        }
                    }
                    // Rows advance by the tile height in viewState[1][9] and wrap or stop in the
                    // same way as columns.
                    if((drawY += viewState[1][9]) >= viewBottom){
                        if(wrap){
                            drawY = 0;
                        } else{
                            break;
                        }
                    }
                }
            }
        }
    }

    private void freeView(){
        if(null != viewImage){
            viewImage.reset();
            viewImage = null;
            viewGraphics = null;
        }
    }

    /**
     * Repaints the whole ring buffer from the current scroll. It fills the buffer with 0, 0, 0,
     * resets the wrap offsets (slot 11) so buffer position 0 holds the first visible tile, and
     * paints group 0 over slot 8 tiles per axis without wrapping.
     */
    private void renderView(){
        computeBothAxes();
        viewGraphics.fillBackground(0, 0, 0);
        viewState[0][11] = 0;
        viewState[1][11] = 0;
        paintLayer(viewGraphics,0,0,0,viewState[0][7],viewState[1][7],
        		viewState[0][8],viewState[1][8],0,0,viewState[0][10],viewState[1][10],false);
    }

    /**
     * Buffered-mode scroll step for one axis. It adds the speed (slot 13) to the scroll (slot 3),
     * keeps the scroll between 0 and map size minus view size, and recomputes the draw origin.
     * When the first visible tile changes, it stores in slots 4 and 5 the buffer position and map
     * tile index of the single strip update must repaint.
     */
    private static void updateAxisScroll(byte axis)
    {
        // A map that fits the view is centered and has its speed and wrap offset zeroed; the speed
        // check that follows then returns at once.
        if(viewState[axis][2] <= viewState[axis][1])
        {
            viewState[axis][13] = 0;
            viewState[axis][3] = 0;
            viewState[axis][6] = (short)((viewState[axis][1] - viewState[axis][2]) / 2);
            viewState[axis][11] = 0;
        }
        if(viewState[axis][13] == 0)
            return;
        viewState[axis][3] += viewState[axis][13];
        // Pins the scroll at the far edge so the view never runs past the map.
        if(viewState[axis][3] >= viewState[axis][2] - viewState[axis][1])
        {
            viewState[axis][3] = viewState[axis][2];
            viewState[axis][3] -= viewState[axis][1];
        } else
        if(viewState[axis][3] < 0)
        {
            // Pinning at 0 returns before the tile bookkeeping, so slot 7 and the wrap offset keep
            // their previous values.
            viewState[axis][3] = 0;
            viewState[axis][6] = viewState[axis][0];
            return;
        }
        // Only one strip is repainted per call, so the buffer matches the map only while one call
        // moves the first visible tile by at most one, that is, while the speed stays within one
        // tile.
        short firstTile = (short)(0 + MathUtils.divByPowerOfTwo(viewState[axis][3], viewState[axis][9]));
        viewState[axis][6] = viewState[axis][0];
        viewState[axis][6] -= MathUtils.modByPowerOfTwo(viewState[axis][3], viewState[axis][9]);
        if(firstTile != viewState[axis][7])
        {
            viewState[axis][7] = firstTile;
            // Scrolling forward advances the wrap offset by one tile, wrapping to 0 at the buffer
            // size. The slot just vacated receives the tile entering at the far edge, first +
            // count - 1. Example with 16-pixel tiles and a 272-pixel buffer: offset 256 would
            // reach 272, so it wraps to 0 and the strip goes at 256.
            if(viewState[axis][13] > 0)
            {
                if(viewState[axis][11] + viewState[axis][9] >= viewState[axis][10])
                {
                    viewState[axis][11] = 0;
                    viewState[axis][4] = viewState[axis][10];
                    viewState[axis][4] -= viewState[axis][9];
                } else
                {
                    viewState[axis][11] += viewState[axis][9];
                    viewState[axis][4] = viewState[axis][11];
                    viewState[axis][4] -= viewState[axis][9];
                }
                viewState[axis][5] = viewState[axis][7];
                viewState[axis][5] += viewState[axis][8] - 1;
            } else
            {
                // Scrolling back turns an offset of 0 into the buffer size, then steps one tile
                // down, and the new leading tile is drawn at the new offset. Example: offset 0
                // becomes 272, then 256, and tile slot 7 is drawn at 256.
                if(viewState[axis][11] == 0)
                    viewState[axis][11] = viewState[axis][10];
                viewState[axis][11] -= viewState[axis][9];
                viewState[axis][4] = viewState[axis][11];
                viewState[axis][5] = viewState[axis][7];
            }
            // Tells update to repaint exactly one strip this frame.
            viewState[axis][12] = 1;
        } else
        {
            viewState[axis][12] = 0;
        }
    }

    public final byte getPixelOffsetX()
    {
        return pixelOffsetX;
    }

    public final byte getPixelOffsetY()
    {
        return pixelOffsetY;
    }

    /**
     * 开始震动
     * @param shakeType 震动方式，0 为停止
     * @param duration 持续帧数，0 为不限
     */
    public final void startShake(byte shakeType,byte amplitudeX,byte amplitudeY,short duration)
    {
        if(shakeAmplitudeX != 0 || shakeAmplitudeY != 0)
            return;
        // Type 0 is a stop request: it restores the saved viewport instead of starting a shake.
        this.shakeType = shakeType;
        if(this.shakeType == 0)
        {
            stopShake();
            return;
        }
        shakeDuration = duration;
        shakeElapsed = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        // Both amplitudes start at 5, and each step is amplitude >> 2 but at least 1. With 5 the
        // step is 1, so type 2 loses one pixel every other frame and stops after ten frames.
        shakeAmplitudeX = 5;
        shakeAmplitudeX = (byte)Math.abs(shakeAmplitudeX);
        shakeAmplitudeY = 5;
        shakeAmplitudeY = (byte)Math.abs(shakeAmplitudeY);
        shakeStepX = (byte)(shakeAmplitudeX >> 2);
        shakeStepX = shakeStepX != 0 ? shakeStepX : 1;
        shakeStepY = (byte)(shakeAmplitudeY >> 2);
        shakeStepY = shakeStepY != 0 ? shakeStepY : 1;
        // update draws every shaken viewport relative to these saved values, and stopShake
        // restores them.
        savedX = viewState[0][0];
        savedY = viewState[1][0];
        savedWidth = viewState[0][1];
        savedHeight = viewState[1][1];
    }

    /**
     * 停止震动
     */
    public final void stopShake()
    {
        // Zeroing both amplitudes allows startShake to accept the next request.
        shakeAmplitudeX = 0;
        shakeAmplitudeY = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        shakeType = 0;
        setViewport(savedX, savedY, savedWidth, savedHeight);
    }

    /**
     * Runs once per frame: shake offsets first, then camera speed, then scrolling. The shake part
     * works without a loaded map; the rest returns while header is null. In direct mode it only
     * moves the scroll and recomputes the origins. In buffered mode each axis goes through
     * updateAxisScroll, and at most one column strip and one row strip are repainted into
     * viewImage.
     */
    public final void update()
    {
        int offsetX = 0;
        int offsetY = 0;
        if(shakeType != 0)
        {
            // With duration 30 the counter runs from 1 to 31 while shaking, and the shake stops on
            // the following call.
            if(shakeElapsed > shakeDuration && shakeDuration > 0)
            {
                stopShake();
            } else
            {
                shakeElapsed++;
                if(shakeAmplitudeX > 0 || shakeAmplitudeY > 0)
                {
                    if(shakeType == 2)
                    {
                        // Type 2 alternates. Odd frames show no offset; even frames shrink each
                        // amplitude by its step, halve the step and shift by the remaining
                        // amplitude.
                        if((shakeElapsed & 1) == 1)
                        {
                            offsetX = 0;
                            offsetY = 0;
                        } else
                        {
                            if(shakeAmplitudeX > 0)
                            {
                                shakeAmplitudeX -= shakeStepX;
                                shakeStepX >>= 1;
                                shakeStepX = shakeStepX != 0 ? shakeStepX : 1;
                            } else
                            {
                                shakeAmplitudeX = 0;
                            }
                            if(shakeAmplitudeY > 0)
                            {
                                shakeAmplitudeY -= shakeStepY;
                                shakeStepY >>= 1;
                                shakeStepY = shakeStepY != 0 ? shakeStepY : 1;
                            } else
                            {
                                shakeAmplitudeY = 0;
                            }
                            offsetX = -shakeAmplitudeX;
                            offsetY = -shakeAmplitudeY;
                        }
                        if(shakeAmplitudeX <= 0 && shakeAmplitudeY <= 0)
                            stopShake();
                    } else
                    if(shakeType == 1)
                    {
                        // Type 1 picks a random offset within the amplitude every frame and never
                        // decays; only the duration or stopShake ends it.
                        offsetX = MathUtils.randomInRange(-shakeAmplitudeX, 0);
                        offsetY = MathUtils.randomInRange(-shakeAmplitudeY, 0);
                    } else
                    if(shakeType == 3)
                    {
                        // Type 3 cycles over four frames by the counter's low bits: 1 shifts x
                        // only, 2 shifts y only, 3 shifts both, 4 shifts neither.
                        if((shakeElapsed & 1) == 1)
                            offsetX = -shakeAmplitudeX;
                        if((shakeElapsed & 2) == 2)
                            offsetY = -shakeAmplitudeY;
                    }
                    // A negative offset moves the origin up or left and grows the size by the same
                    // amount, so the right and bottom edges stay fixed. Example: offset -4 on a
                    // viewport at 0 with width 240 gives x -4 and width 244.
                    int width = savedWidth;
                    int height = savedHeight;
                    if(offsetX < 0)
                        width -= offsetX;
                    if(offsetY < 0)
                        height -= offsetY;
                    setViewport(offsetX + savedX, offsetY + savedY, width, height);
                }
                pixelOffsetX = (byte)offsetX;
                pixelOffsetY = (byte)offsetY;
            }
        }
        if(header == null)
            return;
        // The speed in slot 13 is rebuilt every frame from the camera mode; mode 0 sets it to 0.
        if(cameraMode != 0)
        {
            if(cameraMode == 1)
            {
                viewState[0][13] = (byte)MathUtils.clampStep(cameraParams[5][0], viewState[0][3], cameraParams[2][0]);
                viewState[1][13] = (byte)MathUtils.clampStep(cameraParams[5][1], viewState[1][3], cameraParams[2][1]);
            } else
            if(cameraMode == 2)
            {
                updateAxisSpeed(0, GameData.actors.getPosX(cameraParams[6][0], cameraParams[6][1]));
                updateAxisSpeed(1, GameData.actors.getPosY(cameraParams[6][0], cameraParams[6][1]));
            }
            // Both active modes then pass the speed through MathUtils.moveTowards together with
            // the scroll bounds (rows 0 and 1) and the speed limit (row 2).
            viewState[0][13] = (short)MathUtils.moveTowards(viewState[0][3], viewState[0][13], cameraParams[0][0], cameraParams[1][0], cameraParams[2][0]);
            viewState[1][13] = (short)MathUtils.moveTowards(viewState[1][3], viewState[1][13], cameraParams[0][1], cameraParams[1][1], cameraParams[2][1]);
            if(cameraMode == 1)
            {
                // Mode 1 ends once isCameraSettled reports that both axes are settled; mode 2 runs
                // until another call changes the mode.
                if(isCameraSettled())
                    cameraMode = 0;
            }
        } else
        {
            viewState[0][13] = 0;
            viewState[1][13] = 0;
        }
        // Direct mode only moves the scroll and recomputes the origins; paint redraws every tile
        // each frame.
        if(header[0] == 0)
        {
            viewState[0][3] += viewState[0][13];
            viewState[1][3] += viewState[1][13];
            computeBothAxes();
            return;
        }
        updateAxisScroll((byte)0);
        updateAxisScroll((byte)1);
        // Column strip: one tile wide at buffer x slot 4, for map column slot 5. It starts at the
        // y wrap offset so its rows line up with those already in the buffer.
        if(viewState[0][12] == 1)
        {
            paintLayer(viewGraphics, 0, viewState[0][4], viewState[1][11], viewState[0][5], viewState[1][7], 1, viewState[1][8], 0, 0, viewState[0][10], viewState[1][10], true);
            viewState[0][12] = 0;
        }
        if(viewState[1][12] == 1)
        {
            // Row strip: one tile high at buffer y slot 4, for map row slot 5. It starts at the x
            // wrap offset.
            paintLayer(viewGraphics, 0, viewState[0][11], viewState[1][4], viewState[0][7], viewState[1][5], viewState[0][8], 1, 0, 0, viewState[0][10], viewState[1][10], true);
            viewState[1][12] = 0;
        }
    }

    /**
     * 绘制地图
     * @param g
     */
    public final void paint(Painter g)
    {
        // The clip starts at the later of the viewport origin and the draw origin, and spans the
        // smaller of view size and map size. Example: view 240 and map 160 give clip x 40 and
        // width 160.
        int clipX = viewState[0][0] > viewState[0][6] ? viewState[0][0] : viewState[0][6];
        int clipWidth = viewState[0][1] > viewState[0][2] ? viewState[0][2] : viewState[0][1];
        g.setClip(clipX, viewState[1][0] > viewState[1][6] ? viewState[1][0] : viewState[1][6], clipWidth, viewState[1][1] > viewState[1][2] ? viewState[1][2] : viewState[1][1]);
        if(header != null)
        {
        // Entries are painted in animData order, so later entries draw over earlier ones.
        for(int k = 0; k < header[9]; k++)
        {
            int kind = animData[(k << 2) + 3] & 0xf0;
            int index = animData[(k << 2) + 3] & 0xf;
            int flagBits = animData[k << 2] & 0xf0;
            int modeBits = animData[k << 2] & 0xf;
            // Kind 16 draws the layer group named by the index. Direct mode draws it from the
            // first visible tile; buffered mode blits the ring buffer instead.
            if(kind == 16)
            {
                if(header[0] == 0 )
                {
                	paintLayer(g,index,viewState[0][6],viewState[1][6],viewState[0][7],
                			viewState[1][7],TextMetrics.toUnsigned(header[7]),TextMetrics.toUnsigned(header[8]),
                			viewState[0][0],viewState[1][0],viewState[0][1],viewState[1][1],false);
                } else
                {
                    // The buffer holds the view rotated by the wrap offsets in slot 11, so it is
                    // drawn as up to four pieces: the part from the offsets to the buffer end at
                    // the draw origin, then the wrapped bottom, right and corner parts beside it.
                    // Example: buffer width 272 and x offset 32 put source 32 to 272 at the origin
                    // and source 0 to 32 240 pixels to the right.
                    int srcWidth = viewImage.getWidth() - viewState[0][11];
                    int srcHeight = viewImage.getHeight() - viewState[1][11];
                    g.drawRegionAt(viewImage, viewState[0][6] + pixelOffsetX, viewState[1][6] + pixelOffsetY, 0, viewState[0][11], viewState[1][11], srcWidth, srcHeight);
                    if(viewState[1][11] > 0)
                        g.drawRegionAt(viewImage, viewState[0][6] + pixelOffsetX, srcHeight + viewState[1][6] + pixelOffsetY, 0, viewState[0][11], 0, srcWidth, viewState[1][11]);
                    if(viewState[0][11] > 0)
                    {
                        g.drawRegionAt(viewImage, srcWidth + viewState[0][6] + pixelOffsetX, viewState[1][6] + pixelOffsetY, 0, 0, viewState[1][11], viewState[0][11], srcHeight);
                        if(viewState[1][11] > 0)
                            g.drawRegionAt(viewImage, srcWidth + viewState[0][6] + pixelOffsetX, srcHeight + viewState[1][6] + pixelOffsetY, 0, 0, 0, viewState[0][11], viewState[1][11]);
                    }
                }
            } else
            if(kind == 32 && frameCounts != null)
            {
                // Kind 32 draws the animation named by the index. Its position starts as the
                // negated scroll, which keeps it fixed to the map, and the low-nibble mode then
                // adjusts it.
                int scrollX = -viewState[0][3];
                int scrollY = -viewState[1][3];
                byte speedX = animData[(k << 2) + 1];
                byte speedY = animData[(k << 2) + 2];
                int rect[][] = new int[3][2];
                rect[0][0] = scrollX;
                rect[0][1] = scrollY;
                rect[1][0] = frameRects[index << 2];
                rect[1][1] = frameRects[(index << 2) + 1];
                rect[2][0] = frameRects[(index << 2) + 2];
                rect[2][1] = frameRects[(index << 2) + 3];
                // Mode 0 pins the animation to screen position 0, 0.
                if(modeBits == 0)
                {
                    rect[0][0] = 0;
                    rect[0][1] = 0;
                } else
                if(modeBits == 1)
                {
                    rect[0][0] = scrollX;
                    rect[0][1] = scrollY;
                    if(lockVertical)
                        rect[0][1] = 0;
                } else
                if(modeBits == 2)
                {
                    // Mode 2 advances by the entry's speed bytes on every paint call, so its speed
                    // is per paint, independent of scrolling.
                    animState[index] += speedX;
                    animState[index + header[11]] += speedY;
                    rect[0][0] = animState[index];
                    rect[0][1] = animState[index + header[11]];
                } else
                if(modeBits == 3)
                {
                    // Mode 3 drifts against the camera speed in slot 13, scaled by the speed
                    // bytes, and accumulates the result in animState.
                    int deltaX = 0;
                    int deltaY = 0;
                    if(speedX > 0)
                    {
                        // A positive speed byte divides the scroll speed, a negative one multiplies
                        // it. Example: scroll speed 8, byte 2 gives 2+1=3; byte -1 gives 16.
                        deltaX = viewState[0][13] >> speedX;
                        if(viewState[0][13] > 0)
                            deltaX++;
                    } else
                    if(speedX < 0)
                    {
                        deltaX = viewState[0][13] << -speedX;
                    } else
                    if(speedX == 0)
                    {
                        // A zero speed byte pins the overlay to the current scroll instead of
                        // accumulating.
                        animState[index] = (short)scrollX;
                    }
                    if(lockVertical)
                    {
                        deltaY = 0;
                        animState[index + header[11]] = 0;
                    } else
                    if(speedY > 0)
                    {
                        deltaY = viewState[1][13] >> speedY;
                        if(viewState[1][13] > 0)
                            deltaY++;
                    } else
                    if(speedY < 0)
                    {
                        deltaY = viewState[1][13] << -speedY;
                    } else
                    {
                        animState[index + header[11]] = (short)scrollY;
                    }
                    // Subtracting the deltas moves the overlay opposite to the scroll, in the same
                    // direction as map content moves.
                    animState[index] -= deltaX;
                    animState[index + header[11]] -= deltaY;
                    rect[0][0] = animState[index];
                    rect[0][1] = animState[index + header[11]];
                } else
                if(modeBits == 4)
                {
                    // Mode 4 maps the scroll range onto the frame's extra width, so the frame's
                    // right edge meets the view's right edge at full scroll. Example: frame width
                    // 480, view 240, map 960 and scroll 720 give x -240.
                    rect[0][0] = -((rect[2][0] - viewState[0][1]) * viewState[0][3]) / (viewState[0][2] - viewState[0][1]);
                }
                // Flag 0x10 repeats the animation along x and 0x20 along y. With both set the
                // entry is not drawn; with neither it is drawn once.
                if((flagBits & 0x30) != 48)
                    if((flagBits & 0x10) == 16)
                        paintAnimated(g, index, rect, (byte)0, (byte)1);
                    else
                    if((flagBits & 0x20) == 32)
                        paintAnimated(g, index, rect, (byte)1, (byte)0);
                    else
                        paintFrame(g, index, rect[0][0], rect[0][1]);
            }
        }
        }

        g.resetClip();

    }
    
    /**
     * 沿一个方向平铺绘制动画
     */
    private void paintAnimated(Painter g, int anim, int[][] rect, byte tileAxis, byte crossAxis)
    {
        // Repeats the animation along tileAxis every rect[2][tileAxis] pixels. This happens only
        // when its span on crossAxis overlaps the viewport, from origin slot 0 to far edge slot
        // 14.
        int pos[] = new int[2];
        pos[0] = rect[0][0];
        pos[1] = rect[0][1];
        if(rect[0][crossAxis] + rect[1][crossAxis] + rect[2][crossAxis] > viewState[crossAxis][0] && rect[0][crossAxis] < viewState[crossAxis][14])
        {
            // The start moves back to the first copy at or before 0. Example with period 64: x -70
            // starts at -6, and x 30 starts at -34.
            pos[tileAxis] = rect[0][tileAxis] % rect[2][tileAxis];
            if(pos[tileAxis] > 0)
                pos[tileAxis] -= rect[2][tileAxis];
            do
            {
                paintFrame(g, anim, pos[0], pos[1]);
                pos[tileAxis] += rect[2][tileAxis];
                // Drawing stops once the next copy would start at or beyond the far edge in slot
                // 14.
                if(pos[tileAxis] >= viewState[tileAxis][14])
                    break;
            } while(true);
        }
    }
    
    /**
     * Draws each piece of the animation at its offset from (x, y), taking the sheet from the first
     * half of frameSeq and the frame from the second half.
     */
    private void paintFrame(Painter g, int anim, int x, int y)
    {
        int p[] = new int[4];
        for(int i = 0; i < frameCounts[anim]; i++)
        {
            p[0] = x + frameOffsetX[anim][i];
            p[1] = y + frameOffsetY[anim][i];
            g.drawTileAt(animSheets[frameSeq[anim][i]], p[0], p[1], 0, frameSeq[anim][i + frameCounts[anim]]);
        }
    }
    
    /**
     * Returns the collisionGrid byte under a map pixel, or -1 outside the map's pixel size. The
     * cell comes from MathUtils.divByPowerOfTwo with header[1] and header[2], the values loadMap
     * used to compute that size. Stored bytes above 127 come back negative.
     */
    public final int getTileAt(int x, int y)
    {
        if(MathUtils.rectContains(x, y, 0, 0, viewState[0][2], viewState[1][2]))
        {
            int col = MathUtils.divByPowerOfTwo(x, header[1]);
            int row = MathUtils.divByPowerOfTwo(y, header[2]);
            return collisionGrid[row][col];
        } else
        {
            return -1;
        }
    }

    /**
     * Converts map x to screen x by subtracting the scroll and adding the viewport origin.
     * Example: with scroll 100 and origin 0, map x 150 lands at 50.
     */
    public static final int toLocalX(int x)
    {
        return x - viewState[0][3] + viewState[0][0];
    }

    public static final int toLocalY(int y)
    {
        return y - viewState[1][3] + viewState[1][0];
    }
    
    /**
     * Inverse of the toLocal offset: adding it to a screen coordinate gives the map coordinate.
     */
    public static final int getScrollY(int unused){
        return viewState[1][3] - viewState[1][0];
    }

    public static final int getScrollX(int unused){
        return viewState[0][3] - viewState[0][0];
    }

    public static final int getCameraX(){
        return viewState[0][3];
    }
    
    public static final int getCameraY(){
        return viewState[1][3];
    }
    
    /**
     * Scroll plus the focus offset in cameraParams row 3.
     */
    public final int getFocusX(){
        return viewState[0][3] + cameraParams[3][0];
    }
    
    public final int getFocusY(){
        return viewState[1][3] + cameraParams[3][1];
    }

    public static int getMapWidth()
    {
        return viewState[0][2];
    }

    public static final int getViewWidth()
    {
        return viewState[0][1];
    }

    public static final int getViewHeight()
    {
        return viewState[1][1];
    }
    
    public static final int getViewX(){
        return viewState[0][0];
    }

    public static int getMapHeight()
    {
        return viewState[1][2];
    }
    
    /**
     * Sets the scroll bounds: the minimum is left and the maximum is left + right - view size, so
     * right and bottom act as region extents, raised to at least the view size.
     * MathUtils.clampIndex keeps both within 0 to map size minus view size. Example: resetBounds
     * on a 960-pixel map with a 240-pixel view gives 0 and 720.
     */
    private void clampBounds(int left, int top, int right, int bottom)
    {
        int viewRight = right < viewState[0][1] ? viewState[0][1] : right;
        int viewBottom = bottom < viewState[1][1] ? viewState[1][1] : bottom;
        cameraParams[0][0] = (short)MathUtils.clampIndex(left, 0, viewState[0][2] - viewState[0][1]);
        cameraParams[1][0] = (short)MathUtils.clampIndex((left + viewRight) - viewState[0][1], 0, viewState[0][2] - viewState[0][1]);
        cameraParams[0][1] = (short)MathUtils.clampIndex(top, 0, viewState[1][2] - viewState[1][1]);
        cameraParams[1][1] = (short)MathUtils.clampIndex((top + viewBottom) - viewState[1][1], 0, viewState[1][2] - viewState[1][1]);
    }

    /**
     * Arguments are shifted by viewState slots 17 and 18, which loadMap sets to 4, so one unit is
     * 16 pixels; left 2 becomes 32.
     */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        clampBounds(left << viewState[0][17], top << viewState[1][18], right << viewState[0][17], bottom << viewState[1][18]);
    }

    public final void resetBounds()
    {
        clampBounds(0, 0, viewState[0][2], viewState[1][2]);
    }

    /**
     * Sets the focus offset used by targets and following, resets the follow window (row 4) and
     * the speed limit (row 2) to 15, and stops the camera.
     */
    public final void setCameraOffset(int focusX,int focusY,int limitX,int limitY)
    {
        cameraParams[3][0] = (short)focusX;
        cameraParams[3][1] = (short)focusY;
        cameraParams[4][0] = 15;
        cameraParams[4][1] = 15;
        cameraParams[2][0] = 15;
        cameraParams[2][1] = 15;
        cameraMode = 0;
    }

    /**
     * Stores x minus the focus offset, clamped into the bounds, as the target scroll; update then
     * moves toward it in mode 1.
     */
    public final void setCameraTarget(int x,int y)
    {
        cameraParams[5][0] = (short)MathUtils.clampIndex(x - cameraParams[3][0], cameraParams[0][0], cameraParams[1][0]);
        cameraParams[5][1] = (short)MathUtils.clampIndex(y - cameraParams[3][1], cameraParams[0][1], cameraParams[1][1]);
        cameraMode = 1;
    }
    
    public final void setCameraLimit(int limitX,int limitY)
    {
        cameraParams[2][0] = (short)limitX;
        cameraParams[2][1] = (short)limitY;
    }

    /**
     * Works like setCameraTarget after the same 16-times scaling that setBounds applies.
     */
    public final void setCameraTargetScaled(int x,int y)
    {
        setCameraTarget(x << viewState[0][17], y << viewState[1][18]);
    }

    /**
     * Jumps instead of moving: the clamped target becomes the scroll at once, and an axis where
     * the map fits the view uses 0. Buffered mode then runs a full renderView because the ring
     * buffer no longer matches; direct mode only recomputes the origins. It reads header, so a map
     * must be loaded.
     */
    public final void moveCameraTo(int x,int y)
    {
        short targetX = 0;
        short targetY = 0;
        cameraMode = 0;
        if(viewState[0][2] <= viewState[0][1])
            cameraParams[5][0] = 0;
        else
            cameraParams[5][0] = (short)MathUtils.clampIndex(x - cameraParams[3][0], cameraParams[0][0], cameraParams[1][0]);
        if(viewState[1][2] <= viewState[1][1])
        {
            cameraParams[5][1] = 0;
        } else
        {
            cameraParams[5][1] = (short)MathUtils.clampIndex(y - cameraParams[3][1], cameraParams[0][1], cameraParams[1][1]);
        }
        targetX = cameraParams[5][0];
        targetY = cameraParams[5][1];
        viewState[0][3] = targetX;
        viewState[1][3] = targetY;
        if(header[0] == 1)
            renderView();
        else
            computeBothAxes();
    }

    /**
     * Snaps to the actor's position from GameData.actors, then switches to mode 2 so update keeps
     * following it.
     */
    public final void followTarget(int layer,int index)
    {
        cameraParams[6][0] = (short)layer;
        cameraParams[6][1] = (short)index;
        moveCameraTo(GameData.actors.getPosX(cameraParams[6][0], cameraParams[6][1]), GameData.actors.getPosY(cameraParams[6][0], cameraParams[6][1]));
        cameraMode = 2;
    }

    /**
     * @param scrollSpeedX 像素步长
     * @param scrollSpeedY
     */
    public static void setScrollSpeed(int scrollSpeedX,int scrollSpeedY){
        // Writes the per-frame speed into slot 13 of the shared static table for both axes.
        viewState[0][13] = (short)scrollSpeedX;
        viewState[1][13] = (short)scrollSpeedY;
    }

    /**
     * Mode-2 speed for one axis toward an actor coordinate. If the follow window (row 4) is no
     * larger than a tile (slot 9), the camera steers toward the coordinate minus the focus offset.
     * Otherwise MathUtils.clampTo gets a window of row-4 pixels centered on scroll plus focus.
     * Example: scroll 100, focus 120 and window 31 give 205 to 235, since 31 / 2 is 15.
     */
    private void updateAxisSpeed(int axis, int target)
    {
        cameraParams[5][axis] = (short)target;
        if(cameraParams[4][axis] <= viewState[axis][9])
        {
            cameraParams[5][axis] -= cameraParams[3][axis];
            viewState[axis][13] = (short)MathUtils.clampStep(cameraParams[5][axis], viewState[axis][3], cameraParams[2][axis]);
        } else
        {
            viewState[axis][13] = (short)-MathUtils.clampTo(cameraParams[5][axis], (viewState[axis][3] + cameraParams[3][axis]) - cameraParams[4][axis] / 2, (viewState[axis][3] + cameraParams[3][axis]) + cameraParams[4][axis] / 2, cameraParams[2][axis]);
        }
    }

    /**
     * Sets the actor and speed limits and switches to mode 2 without moving the camera now.
     */
    public final void setFollow(int layer,int index,int limitX,int limitY)
    {
        cameraParams[2][0] = (short)limitX;
        cameraParams[2][1] = (short)limitY;
        cameraParams[6][0] = (short)layer;
        cameraParams[6][1] = (short)index;
        cameraMode = 2;
    }
    
    /**
     * An axis counts as unsettled only while its speed is at least its limit and that limit is
     * non-zero; a limit of 0 never blocks settling.
     */
    public final boolean isCameraSettled(){
        if(Math.abs(viewState[0][13]) >= cameraParams[2][0] && cameraParams[2][0] != 0 || Math.abs(viewState[1][13]) >= cameraParams[2][1] && cameraParams[2][1] != 0)
            return false;
        else
            return true;
    }

    /**
     * 加载地图
     * @param name 地图名
     */
    public final void loadMap(String name){
        // Loading the current mapName again reads nothing; it only clears the shake amplitudes and
        // resets the bounds. Otherwise the stream is read in order: tile sheet name, 12-byte
        // header, animData, collisionGrid rows, layer depths, tile layers, then the animation
        // block. loadTileSet runs between the last two because it reads only layers already
        // loaded.
        try {
			//清除震动幅度
			shakeAmplitudeX = 0;
			shakeAmplitudeY = 0;
			//和之前的地图不是同一张？
			if(!mapName.equals(name)){
			    //释放数据
			    freeLayers();
			    mapName = name;
			    //读取地图Map文件
			    DataReader dataReader;
			    (dataReader = new DataReader()).open((new StringBuffer("/mp/")).append(name).append(".dat").toString());
			    //读取地图纹理路径
			    String tileSet = dataReader.readUtf8String();
			    //读取文件头数据
			    try{
			        // Header bytes: 0 buffered-view flag, 1 and 2 cell width and height, 3 and 4
			        // collision columns and rows, 5 and 6 drawn tile width and height, 7 and 8
			        // layer columns and rows, 9 animData entries, 10 layer groups, 11 animations.
			        header = new byte[12];
			        header = dataReader.readBytes(header, 0, 12);
			        /*保存每格的宽高*/
			        viewState[0][9] = header[5];//宽
			        viewState[1][9] = header[6];//高
			        viewState[0][16] = (short)(header[5] - 1);//宽
			        viewState[1][16] = (short)(header[6] - 1);//高
			        // Shift of 4 used by setBounds and setCameraTargetScaled.
			        viewState[0][17] = 4;
			        viewState[1][18] = 4;
			        viewState[0][15] = (short)(header[1] - 1);
			        viewState[1][15] = (short)(header[2] - 1);
			        /*像素宽高*/
			        viewState[0][2] = (short)(header[1] * TextMetrics.toUnsigned(header[3]));
			        viewState[1][2] = (short)(header[2] * TextMetrics.toUnsigned(header[4]));
			        /*动画实时数据*/
			        animState = new short[header[11] << 1];
			        animData = new byte[header[9] << 2];
			        animData = dataReader.readBytes(animData, 0, header[9] << 2);
			        collisionGrid = new byte[TextMetrics.toUnsigned(header[4])][TextMetrics.toUnsigned(header[3])];
			        for(int i = 0; i < TextMetrics.toUnsigned(header[4]); i++){
			            collisionGrid[i] = dataReader.readBytes(collisionGrid[i], 0, TextMetrics.toUnsigned(header[3]));
			        }
			        //图层深度数据
			        if(header[10] > 0){
			            layerDepths = new byte[header[10]];
			            layerDepths = dataReader.readBytes(layerDepths, 0, header[10]);
			            // The first group's depth sizes layerSkip; a deeper group widens it below.
			            if(layerDepths[0] > 0){
			                layerSkip = new byte[layerDepths[0]];
			            }
			            //图层对象
			            if(header[10] > 0){
			                tileLayers = new byte[header[10]][][][];
			                // Rows hold twice the column count so the tile numbers and per-tile
			                // values sit side by side.
			                int rowBytes = TextMetrics.toUnsigned(header[7]) << 1;
			                for(int group = 0; group < header[10]; group++){
			                    tileLayers[group] = new byte[layerDepths[group]][TextMetrics.toUnsigned(header[8])][rowBytes];
			                    // layerSkip grows to the deepest group so paintLayer can index it
			                    // by any layer number.
			                    if(layerSkip == null || layerSkip.length < layerDepths[group]){
			                        layerSkip = new byte[layerDepths[group]];
			                    }
			                    for(int layer = 0; layer < layerDepths[group]; layer++){
			                        for(int row = 0; row < TextMetrics.toUnsigned(header[8]); row++){
			                            tileLayers[group][layer][row] = dataReader.readBytes(tileLayers[group][layer][row], 0, rowBytes);
			                        }
			                    }
			                }
			            }
			        }
			    } catch(Exception exception){
			        // A read failure is printed, and loading continues with whatever arrays were
			        // filled.
			        exception.printStackTrace();
			    }
			    try
			    {
			        // An empty sheet name frees the current tile sheet instead of loading one.
			        if(tileSet.equals("")){
			            freeImage();
			        } else{
			            loadTileSet(tileSet);
			        }
			    }
			    catch(Exception _ex) { }
			    // Failures while reading animations are caught here, and loading continues without
			    // them.
			    try
			    {
			        loadAnimations(dataReader);
			    }
			    catch(Exception exception) { }
			    dataReader.close();
			    int kind;
			    for(int entry = 0; entry < header[9] && (kind = animData[(entry << 2) + 3] & 0xf0) != 16; entry++);
			    if(header[0] == 1)
			    {
			        if(viewImage == null)
			        {
			            // Slot 8 is MathUtils.ceilDiv of the view size plus one tile over the tile
			            // size, and slot 10 is that count times the tile size; together they give
			            // the buffer's pixel size.
			            viewState[0][8] = (short)MathUtils.ceilDiv(viewState[0][1] + viewState[0][9], viewState[0][9], true);
			            viewState[0][10] = (short)(viewState[0][8] * viewState[0][9]);
			            viewState[1][8] = (short)MathUtils.ceilDiv(viewState[1][1] + header[6], header[6], true);
			            viewState[1][10] = (short)(viewState[1][8] * viewState[1][9]);
			            viewImage = SpriteSheet.createBlank(viewState[0][10], viewState[1][10]);
			            viewGraphics = Painter.create(viewImage);
			        }
			        // The scroll resets to the map's top-left, and the whole buffer is painted
			        // before the first update.
			        viewState[0][3] = 0;
			        viewState[1][3] = 0;
			        renderView();
			    } else
			    {
			        // Direct mode uses no buffer, so an existing one is released.
			        freeView();
			    }
			}
			//重置镜头范围
			resetBounds();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

}
