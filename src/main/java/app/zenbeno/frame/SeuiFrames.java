/*
 * Loads a framed-panel description and a sprite sheet, then draws panels built from them. load
 * must run first: it opens the sprite sheet, checks a "SEUI" tag and version 10000, then reads
 * colors, nine-slot frames, pair frames, groups and a trailing byte block into the fields.
 * drawGroup walks one group's entries and sends each to drawFrame, a single tile draw, or
 * drawPairFrame, which itself calls drawFrame twice. drawFrame fills the center, sizes and draws
 * the four corners, then draws the edges between them, with computeSplit and the corner-size
 * fields holding intermediate sizes during each call. release drops every loaded array, zeroes the
 * counts and resets the sprite sheet.
 */
package app.zenbeno.frame;

import app.game.io.DataReader;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextMetrics;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SeuiFrames
{
	
	private byte pairFrameCount;
	/**
	 * One row per pair: [0] first frame id, [1] second frame id (a negative id skips that half),
	 * [2] first width, [3] second width, [4] shared height, [5] gap between the halves.
	 */
	private byte[][] pairFrames;
	private byte frameCount;
	private byte[][] slotLengths;
	/**
	 * Indexed [frame][slot][byte]. Slots 0, 2, 6 and 8 are the top-left, top-right, bottom-left
	 * and bottom-right corners; 1, 3, 5 and 7 the top, left, right and bottom edges; 4 the center.
	 * Byte 0 of each slot is its kind: 0 empty, 1 image, 2 color.
	 */
	private byte[][][] frameData;
	private byte groupCount;
	private byte[] groupSizes;
	/**
	 * Indexed [group][entry][field], each entry six shorts as described in drawGroup.
	 */
	private short[][][] groups;
	private SpriteSheet image;
	/**
	 * Indexed by the unsigned color bytes stored in color edges from byte 2 onward.
	 */
	private int[] colors;
	private byte colorCount;
	private byte tapPageCount;
	/**
	 * Raw bytes, tapPageCount + 7 long, read as one block after the groups.
	 */
	private byte[] tapPages;

	/**
	 * Nulls inner arrays before their holders so the loaded data can be collected, then zeroes all
	 * counts; load can be called again afterward.
	 */
	public final void release()
	{
		colors = null;

		if (pairFrames != null)
		{
			for (int i = 0; i < pairFrames.length; i++)
			{
				pairFrames[i] = null;
			}

			pairFrames = null;
		}

		if (frameData != null)
		{
			for (int i = 0; i < frameData.length; i++)
			{
				if (frameData[i] != null)
				{
					for (int j = 0; j < frameData[i].length; j++)
					{
						frameData[i][j] = null;
					}

					frameData[i] = null;
					slotLengths[i] = null;
				}
			}

			frameData = null;
			slotLengths = null;
		}

		if (groups != null)
		{
			for (int j = 0; j < groups.length; j++)
			{
				if (groups[j] != null)
				{
					for (int i = 0; i < groups[j].length; i++)
					{
						groups[j][i] = null;
					}

					groups[j] = null;
				}
			}

			groups = null;
		}

		if (tapPageCount > 0)
		{
			tapPages = null;
		}

		pairFrameCount = 0;

		frameCount = 0;

		groupCount = 0;

		colorCount = 0;

		tapPageCount = 0;

		if (image != null)
		{
			image.reset();
			image = null;
		}

	}

	/**
	 * Both halves share the pair's height and the y coordinate. The second half starts after the
	 * first width plus the gap: with x=10, first width 40 and gap 4 it draws at x=54, even when
	 * the first half is skipped.
	 */
	private void drawPairFrame(Painter g, int pairId, int x, int y)
	{
		int offX = 0;

		if (pairFrames[pairId][0] >= 0)
		{
			drawFrame(g, pairFrames[pairId][0], x, y, pairFrames[pairId][2], pairFrames[pairId][4]);
		}

		if (pairFrames[pairId][1] >= 0)
		{
			offX = x + pairFrames[pairId][2] + pairFrames[pairId][5];
			drawFrame(g, pairFrames[pairId][1], offX, y, pairFrames[pairId][3], pairFrames[pairId][4]);
		}

	}

	/**
	 * Lays whole tiles of one image along x when axis is 0, or along y otherwise, from start up to
	 * end. The last partial tile is cropped. For start=0, end=25 and tile width 10, full tiles go
	 * at 0 and 10 and a 5-pixel crop at 20. An empty or reversed range draws nothing.
	 */
	private void drawTiledRun(
			Painter g,
			int tile,
			int axis,
			int fixedPos,
			int start,
			int end,
			int transform,
			int anchor)
	{
		
		if (start >= end)
		{
			return;
		}

		int cur = start;
		int step;

		if(axis==0){
			step = this.image.getFrameWidth(tile);
		}else{
			step = this.image.getFrameHeight(tile);
		}
		
		while (cur + step <= end)
		{
			if(axis==0)
			{
			   g.drawTile(this.image,tile,cur,fixedPos,anchor,transform);
			}
			else
			{
			   g.drawTile(this.image,tile,fixedPos,cur,anchor,transform);
			}
			cur+=step;
		}

		// After the loop end - cur is smaller than step, so this keeps the uncovered remainder: in
		// the 0..25 example, 25 - 20 = 5 pixels.
		step = (end - cur) % step;

		if (step > 0)
		{
			if(axis==0)
			{
		       g.drawRegion(this.image,tile,cur,fixedPos,anchor,transform,0,0,step,this.image.getFrameHeight(tile));
			}
			else
			{
		       g.drawRegion(this.image,tile,fixedPos,cur,anchor,transform,0,0,this.image.getFrameWidth(tile),step);
			}
		}

	}

	/**
	 * Draws one line per color index stored from byte 2 of the slot, shifting the line by (dx, dy)
	 * after each so the lines stack into a band. On the top edge dy=1, so three colors fill rows
	 * linePos, linePos+1 and linePos+2. Spans of zero or negative length return at once, and a
	 * slot with only its two header bytes draws nothing.
	 */
	private void drawColorRuns(
			Painter painter,
			int frameId,
			int slot,
			int x1,
			int y1,
			int x2,
			int y2,
			int dx,
			int dy)
	{
		if (x1 == x2 && y1 >= y2)
		{
			return;
		}

		if (y1 == y2 && x1 >= x2)
		{
			return;
		}

		int colorIndex;

		if (slotLengths[frameId][slot] > 2)
		{
			int dataLength = frameData[frameId][slot].length;

			for (int i = 2; i < dataLength; i++)
			{
				// Converted to unsigned so color indexes 128 to 255 stay positive.
				colorIndex = TextMetrics.toUnsigned(frameData[frameId][slot][i]);

				painter.setColor(colors[colorIndex]);

				painter.drawLine(x1, y1, x2, y2);

				x1 = x1 + dx;
				y1 = y1 + dy;
				x2 = x2 + dx;
				y2 = y2 + dy;
			}
		}

	}

	public final SpriteSheet getImage()
	{
		return image;
	}
	/**
	 * Results of computeSplit, read by drawFrame right after each call.
	 */
	private int firstSize;
	private int secondSize;
	/**
	 * Fits two side-by-side sizes into total. A pair that fits is kept. Otherwise equal sizes get
	 * half each; for unequal sizes, the smaller keeps its size if it is under half and the larger
	 * takes the rest. Sizes 30 and 10 with total 30: half is 15, 10 < 15, so the first becomes 15
	 * + 5 = 20 and the second stays 10. Sizes 30 and 20 with total 30: 20 ≥ 15, so both become 15.
	 */
	private void computeSplit(int sizeA, int sizeB, int total)
	{
		int mySizeA = sizeA;
		int mySizeB = sizeB;

		if (sizeA + sizeB > total)
		{
			if (sizeA == sizeB)
			{
				mySizeB = mySizeA = total / 2;
			}
			else if (sizeA > sizeB)
			{
				mySizeA = total / 2;

				if (sizeB >= mySizeA)
				{
					mySizeB = mySizeA;
				}
				else
				{
					mySizeA += mySizeA - sizeB;
				}
			}
			else
			{
				mySizeB = total / 2;

				if (sizeA >= mySizeB)
				{
					mySizeA = mySizeB;
				}
				else
				{
					mySizeB += mySizeB - sizeA;
				}
			}
		}
		firstSize =mySizeA;
		secondSize=mySizeB;
	}

	/**
	 * Corner sizes for the frame being drawn: first each corner tile's full size, then the sizes
	 * computeSplit allows.
	 */
	private int topLeftWidth;
	private int topLeftHeight;
	private int topRightWidth;
	private int topRightHeight;
	private int bottomLeftWidth;
	private int bottomLeftHeight;
	private int bottomRightWidth;
	private int bottomRightHeight;
	
	/**
	 * Draws frame frameId filling the box at (x, y) of width by height: center, then corners, then
	 * edges. Edges start and end at the fitted corner sizes, so corner sizes must be settled
	 * before any edge is drawn. A zero or negative size, or no loaded image, draws nothing.
	 */
	private void drawFrame(Painter painter, int frameId, int x, int y, int width, int height)
	{
		if(width<=0||height<=0||image==null)
		{
			return;
		}
		
		int i,j;
		int tileWidth;
		int tileHeight;
		int imageHeight;
		int imageWidth;
		boolean crop;
		int linePos = 0;
		
		
		
		// Center image slot: bytes 1 to 4 are left, top, right and bottom insets, byte 5 the tile,
		// byte 6 the transform; the tile repeats across the inset area.
		if(frameData[frameId][4][0]==1)
		{
			int tile=frameData[frameId][4][5];
			int transform=frameData[frameId][4][6];
			
			int left=x+frameData[frameId][4][1];
			int top=y+frameData[frameId][4][2];
			int right=x+width-frameData[frameId][4][3];
			int bottom=y+height-frameData[frameId][4][4];
			
			imageWidth=this.image.getFrameWidth(tile);
			imageHeight=this.image.getFrameHeight(tile);
			
			for(i=top;i<bottom;i+=imageHeight)
			{
				for(j=left;j<right;j+=imageWidth)
				{
					tileWidth=imageWidth;
					tileHeight=imageHeight;
					crop=false;
					
					
					// A tile that reaches or passes the far side is drawn through drawRegion, cut
					// to the space left.
					if(i+tileHeight>=bottom)
					{
						crop=true;
						tileHeight=bottom-i;
					}
					
					if(j+tileWidth>=right)
					{
						crop=true;
						tileWidth=right-j;
					}
					
					if(crop)
					{
						painter.drawRegion(this.image,tile,j,i,0,transform,0,0,tileWidth,tileHeight);
					}
					else
					{
						painter.drawTile(this.image,tile,j,i,0,transform);
					}
					
				}
			}
		}
		else if(frameData[frameId][4][0]==2)
		{
			// Center color slot: bytes 5 to 7 are red, green and blue, masked with 255 because
			// Java bytes are signed.
			painter.setColorRgb(this.frameData[frameId][4][5]&255,this.frameData[frameId][4][6]&255,this.frameData[frameId][4][7]&255);
			painter.fillRect(x+frameData[frameId][4][1],y+frameData[frameId][4][2],width-frameData[frameId][4][1]-frameData[frameId][4][3],height-frameData[frameId][4][2]-frameData[frameId][4][4]);
		}
		
		
		
		// A corner that is not an image counts as zero size, so the neighbouring edges run right
		// up to the frame's border.
		if(frameData[frameId][0][0]==1)
		{
			topLeftWidth =this.image.getFrameWidth(frameData[frameId][0][1]);
			topLeftHeight =this.image.getFrameHeight(frameData[frameId][0][1]);
		}
		else
		{
			topLeftWidth =0;
			topLeftHeight =0;
		}
		
		if(frameData[frameId][6][0]==1)
		{
			bottomLeftWidth =this.image.getFrameWidth(frameData[frameId][6][1]);
			bottomLeftHeight =this.image.getFrameHeight(frameData[frameId][6][1]);
		}
		else
		{
			bottomLeftWidth =0;
			bottomLeftHeight =0;
		}
		
		if(frameData[frameId][2][0]==1)
		{
			topRightWidth =this.image.getFrameWidth(frameData[frameId][2][1]);
			topRightHeight =this.image.getFrameHeight(frameData[frameId][2][1]);
		}
		else
		{
			topRightWidth =0;
			topRightHeight =0;
		}
		
		if(frameData[frameId][8][0]==1)
		{
			bottomRightWidth =this.image.getFrameWidth(frameData[frameId][8][1]);
			bottomRightHeight =this.image.getFrameHeight(frameData[frameId][8][1]);
		}
		else
		{
			bottomRightWidth =0;
			bottomRightHeight =0;
		}
		
		
		//top
		computeSplit(topLeftWidth,topRightWidth,width);
		// computeSplit returns through firstSize and secondSize, so each pair is copied out before
		// the next call overwrites them. The top and bottom pairs are fitted to width, the left
		// and right pairs to height.
		topLeftWidth =firstSize;
		topRightWidth =secondSize;
		//bottom
		computeSplit(bottomLeftWidth,bottomRightWidth,width);
		bottomLeftWidth =firstSize;
		bottomRightWidth =secondSize;
		//left
		computeSplit(topLeftHeight,bottomLeftHeight,height);
		topLeftHeight =firstSize;
		bottomLeftHeight =secondSize;
		//right
		computeSplit(topRightHeight,bottomRightHeight,height);
		topRightHeight =firstSize;
		bottomRightHeight =secondSize;
		
		// Corners crop their tile from its origin to the fitted size. Bytes 3 and 4 offset the
		// corner inward from the frame's matching sides: right corners anchor at their right edge
		// and bottom corners sit above the bottom edge.
		if(frameData[frameId][0][0]==1)
		{
			painter.drawRegion(image,frameData[frameId][0][1],x+frameData[frameId][0][3],y+frameData[frameId][0][4],0,frameData[frameId][0][2],0,0, topLeftWidth , topLeftHeight );
		}
	
		if(frameData[frameId][2][0]==1)
		{
			painter.drawRegion(image,frameData[frameId][2][1],x+width-frameData[frameId][2][3],y+frameData[frameId][2][4],Graphics.TOP | Graphics.RIGHT,frameData[frameId][2][2],0,0, topRightWidth , topRightHeight);
		}
	
		if(frameData[frameId][6][0]==1)
		{
			painter.drawRegion(image,frameData[frameId][6][1],x+frameData[frameId][6][3],y+height-frameData[frameId][6][4]-bottomLeftHeight ,Graphics.TOP | Graphics.LEFT,frameData[frameId][6][2],0,0, bottomLeftWidth , bottomLeftHeight);
		}
	
		if(frameData[frameId][8][0]==1)
		{
			painter.drawRegion(image,frameData[frameId][8][1],x+width-frameData[frameId][8][3],y+height-frameData[frameId][8][4],Graphics.BOTTOM | Graphics.RIGHT,frameData[frameId][8][2],0,0, bottomRightWidth , bottomRightHeight);
		}

		// Image edges tile between the fitted corners. Byte 3 offsets the strip from its outer
		// side. A color edge puts its first line at inset - 1 from the outer side, and each
		// further color steps inward: down for top, up for bottom, right for left, left for right.
		if(frameData[frameId][1][0]==1)
		{
			drawTiledRun(painter, frameData[frameId][1][1], 0,y+frameData[frameId][1][3], x+topLeftWidth, x+width-topRightWidth, frameData[frameId][1][2],0);
		}
		else if(frameData[frameId][1][0]==2)
		{
			linePos=y+frameData[frameId][1][1]-1;
			drawColorRuns(painter, frameId, 1, x+topLeftWidth, linePos, x+width-topRightWidth, linePos, 0, 1);
		}

		if(frameData[frameId][7][0]==1)
		{
			drawTiledRun(painter, frameData[frameId][7][1], 0,y+height-frameData[frameId][7][3], x+bottomLeftWidth, x+width-bottomRightWidth, frameData[frameId][7][2],Graphics.BOTTOM | Graphics.LEFT);
		}
		else if(frameData[frameId][7][0]==2)
		{
			linePos=y+height-frameData[frameId][7][1]-1;
			drawColorRuns(painter, frameId, 7, x+bottomLeftWidth, linePos, x+width-bottomRightWidth, linePos, 0,-1);
		}
	
		// Vertical edges use the corner heights on their own side, so left and right edges can
		// differ in length.
		if(frameData[frameId][3][0]==1)
		{
			drawTiledRun(painter, frameData[frameId][3][1], 1,x+frameData[frameId][3][3],y+topLeftHeight,y+height-bottomLeftHeight,frameData[frameId][3][2],0);
		}
		else if(frameData[frameId][3][0]==2)
		{
			linePos=x+frameData[frameId][3][1]-1;
			drawColorRuns(painter, frameId, 3, linePos, y+topLeftHeight, linePos, y+height-bottomLeftHeight, 1, 0);
		}
	
		if(frameData[frameId][5][0]==1)
		{
			drawTiledRun(painter, frameData[frameId][5][1], 1,x+width-frameData[frameId][5][3],y+topRightHeight,y+height-bottomRightHeight,frameData[frameId][5][2],Graphics.TOP | Graphics.RIGHT);
		}
		else if(frameData[frameId][5][0]==2)
		{
			linePos=x+width-frameData[frameId][5][1]-1;
			drawColorRuns(painter, frameId, 5, linePos, y+topRightHeight, linePos, y+height-bottomRightHeight, -1, 0);
		}

	}

	/**
	 * 绘制帧组元素（Draw group frame）
	 * @param painter   绘图对象(Canvas draw object)
	 * @param frameGroupId 帧组ID(frame group index)
	 * @param values 参数表(Parameters set)
	 * @param x
	 * @param y
	 */
	public final void drawGroup(Painter painter, int frameGroupId, int[] values, int x, int y)
	{
		int pairMapId;
		int offsetX;
		int offsetY;
		int entry;

		// Offsets in each entry are relative to (x, y).
		for (int i = 0; i < this.groupSizes[frameGroupId]; i++)
		{
			entry = i;
			offsetX = x;
			offsetY = y;
			pairMapId = -1;

			// Each entry holds six shorts. Kind 1 draws a frame (id, dx, dy, width, height), kind
			// 0 a tile (image, dx, dy, transform), and kind 2 a pair entry (id, dx, dy). A null
			// entry or kind -1 is skipped.
			if(groups[frameGroupId][entry]!=null)
			{
			 if(groups[frameGroupId][entry][0] != -1)
			 {
			  
				  if (groups[frameGroupId][entry][0] == 1)
				  {
					drawFrame(painter, groups[frameGroupId][entry][1], offsetX + groups[frameGroupId][entry][2], offsetY + groups[frameGroupId][entry][3], groups[frameGroupId][entry][4], groups[frameGroupId][entry][5]);
				  }
				  else if (groups[frameGroupId][entry][0] == 0)
				  {
					
					painter.drawTile(image, groups[frameGroupId][entry][1], offsetX + groups[frameGroupId][entry][2], offsetY + groups[frameGroupId][entry][3], 0, groups[frameGroupId][entry][4]);
				  }
				  else if (groups[frameGroupId][entry][0] == 2)
				  {
					
					if (pairMapId == -1)
					{
						drawPairFrame(painter, groups[frameGroupId][entry][1], offsetX + groups[frameGroupId][entry][2], offsetY + groups[frameGroupId][entry][3]);
					}
					else
					{
						drawPairFrame(painter, groups[frameGroupId][entry][1], offsetX + groups[frameGroupId][entry][2], offsetY + groups[frameGroupId][entry][3]);
					}

				  }

				 }
			 }
		}

	}

	/**
	 * 装载资源（loas from resource）
	 * @param imageName 资源图片名（image file name）
	 * @param pakName 帧组描述文件名(pak file name)
	 * @throws IOException
	 */
	public final void load(String imageName, String pakName) throws IOException
	{
		// The sprite sheet is loaded before the description is read, so it stays assigned even
		// when the header check fails.
		this.image = SpriteSheet.loadImage(imageName);

		byte edgeOffset;
		int filled;
		byte kind;
		DataReader reader = new DataReader();
		reader.open(pakName);

		// A wrong tag or version skips all parsing but still closes the reader, leaving the data
		// fields as they were.
		if (reader.readUtf8String().equals("SEUI"))
		{
			if (reader.readShort() == 10000)
			{
				// Counts are signed bytes, so each section holds at most 127 entries; a count of
				// zero allocates nothing.
				colorCount = reader.readByte();
				if (colorCount > 0)
				{
					colors = new int[colorCount];

					for (int i = 0; i < colorCount; i++)
					{
						// Three color bytes per entry, joined under a zero top byte.
						colors[i] = TextMetrics.joinInt((byte)0,reader.readByte(), reader.readByte(), reader.readByte(), true);
					}
				}

				frameCount = reader.readByte();
				if (frameCount > 0)
				{
					frameData = new byte[frameCount][9][];
					slotLengths = new byte[frameCount][9];

					for (int i = 0; i < frameCount; i++)
					{
						for (int j = 0; j < 9; j++)
						{
							// slotLengths[i][j] holds the length of the slot's byte array. An empty
							// slot stores only its leading 0. A corner stores kind, image,
							// transform and x/y offsets in 5 bytes. An image edge stores kind,
							// image, transform and offset in 4 bytes.
							kind = reader.readByte();
							filled=1;
							edgeOffset=0;
							if (kind == 0)
							{
								slotLengths[i][j] = 1;
							}
							else
							{
								// Corner slots are 5 bytes: kind, tile, transform, x offset, y
								// offset.
								if (j == 0 || j == 2 || j == 6 || j == 8)
								{
									slotLengths[i][j] = 5;
								}
								else if (j == 3 || j == 5 || j == 1 || j == 7)
								{
									// A color edge stores its inset and color count before the
									// colors. The length is count + 2, so colors start at byte 2
									// where drawColorRuns reads them: three colors give a 5-byte
									// slot.
									if (kind == 2)
									{
										filled=2;
										edgeOffset = reader.readByte();
										slotLengths[i][j] = (byte)(reader.readByte() + 2);
									}
									else
									{
										slotLengths[i][j] = 4;
									}

								}
								else if (j == 4)
								{
									// Center slots: color takes 8 bytes (kind, four insets, RGB),
									// image takes 7 (kind, four insets, tile, transform).
									if (kind == 2)
									{
										slotLengths[i][j] = 8;
									}
									else if (kind == 1)
									{
										slotLengths[i][j] = 7;
									}
								}
							}

							frameData[i][j] = new byte[slotLengths[i][j]];
							frameData[i][j][0] = kind;
							
							// filled counts the header bytes already set, so the bulk read starts
							// after them.
							if (filled == 2)
							{
								frameData[i][j][1] = edgeOffset;
							}

							if (slotLengths[i][j] > filled)
							{
								// The array readBytes returns is stored back into the slot.
								frameData[i][j] = reader.readBytes(frameData[i][j], filled, slotLengths[i][j] - filled);
							}

						}
					}
				}

				pairFrameCount = reader.readByte();
				if (pairFrameCount > 0)
				{
					pairFrames = new byte[pairFrameCount][6];

					for (int i = 0; i < pairFrameCount; i++)
					{
						pairFrames[i] = reader.readBytes(pairFrames[i], 0, 6);
					}
				}

				groupCount = reader.readByte();

				if (groupCount > 0)
				{
					groups = new short[groupCount][][];

					groupSizes = new byte[groupCount];

					for (int i = 0; i < groupCount; i++)
					{
						groupSizes[i] = reader.readByte();

						if (groupSizes[i] > 0)
						{
							// A group of size zero keeps a null entry array, and drawGroup's loop
							// then runs zero times for it.
							groups[i] = new short[groupSizes[i]][6];

							for (int j = 0; j < groupSizes[i]; j++)
							{
								for (int z = 0; z < 6; z++)
								{
									groups[i][j][z] = reader.readShort();
								}
							}
						}
					}
				}

				tapPageCount = reader.readByte();
				if (tapPageCount > 0)
				{
					tapPages = new byte[tapPageCount + 7];
					tapPages = reader.readBytes(tapPages, 0, tapPageCount + 7);
				}
			}
		}

		// The reader is closed only when every read above succeeds; an IOException leaves it open.
		reader.close();
	}
}
