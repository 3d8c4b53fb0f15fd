/*
 * Loads a binary map resource of images, a shared table of short pairs (dimensions) and per-layer
 * data, then answers geometry and collision queries and paints layers within the current clip. A
 * grid layer (type 1) stores three shorts per cell: image index, a dimensions index for the image
 * offset, and flag bits. A piece layer (type 2) stores four shorts per piece: image, position,
 * offset and size. Layers past mapLayerCount are not kept as layers. Each one sets its own bit in
 * the flag words of flagLayer's cells, which isOpaque and collidesAt test. load must run before
 * any other method, since all of them read cells and dimensions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Indexed by the image byte stored in each cell or piece; an image that fails to load leaves a
	 * null entry.
	 */
	private Image[] images;
	/**
	 * Pairs of shorts; layer headers and cells store indices into this table for offsets, cell
	 * sizes, rows and columns, positions and sizes.
	 */
	private short[][] dimensions;
	private DataInputStream input;
	/**
	 * Per layer: [0] a header starting with the layer type and followed by dimensions indices, [1]
	 * the packed cell or piece data.
	 */
	private short[][][] cells;
	public int layerCount;
	public int mapLayerCount;
	/**
	 * Grid layer whose cells collect the extra layers' bits; it must be a grid layer below
	 * mapLayerCount when load runs.
	 */
	public int flagLayer = 2;

	/**
	 * Reads everything in file order, so each skip count must stay in step with the format; a
	 * layer header with any other upper nibble leaves that layer without a header.
	 */
	public final void load(String path, int layerCount, int mapLayerCount) {
		try {
			// Extra layers become bits of a short and isOpaque accepts bits 0..14, so at most 15
			// are allowed; the exception is caught below and load returns with no field changed.
			if(layerCount - mapLayerCount > 15)
				throw new IllegalArgumentException();

			this.layerCount = layerCount;
			this.mapLayerCount = mapLayerCount;

			input = new DataInputStream(getClass().getResourceAsStream(path));
			input.skipBytes(10);
			short imageCount = readByteValue(input);

			images = new Image[imageCount];
			for(int i = 0; i < imageCount; i++) {
				String name = "";
				input.skipBytes(1);
				short nameLength = readByteValue(input);
				input.skipBytes(6);
				// Each name character is stored as a little-endian 16-bit value.
				for(int k = 0; k < nameLength; k++)
					name += (char)readShort(input);
				loadImage("/" + name + ".png", i);
			}

			dimensions = new short[readShort(input)][2];
			for(int i = 0; i < dimensions.length; i++) {	
				dimensions[i][0] = readShort(input);
				dimensions[i][1] = readShort(input);
			}

			input.skip(1L);
			cells = new short[this.mapLayerCount][][];

			for(int i = 0; i < this.mapLayerCount; i++) {
				short header = readByteValue(input);
				cells[i] = new short[2][];

				// 0x20: tile grid layer, 0x40: free-placed pieces
				if((header & 0xf0) == 32) {
					// Grid header: type 1, then dimensions indices for the layer offset, the cell
					// size and the rows/columns pair.
					cells[i][0] = new short[4];
					cells[i][0][0] = 1;
					for(int k = 0; k < 3; k++)
						cells[i][0][k+1] = readShort(input);

					short pieceCount = readShort(input);
					cells[i][1] = new short[3 * pieceCount];

					int idx = 0;
					// Each cell is its image byte (255 marks an empty cell), an offset index, and
					// a flag word starting at 0.
					for(int p = 0; p < pieceCount; p++) {
						input.skip(1L);
						cells[i][1][idx++] = readByteValue(input);
						cells[i][1][idx++] = readShort(input);
						cells[i][1][idx++] = 0;
					}
				} else if((header & 0xf0) == 64) {
					// Piece header: type 2, then indices for the layer offset and the overall
					// size.
					cells[i][0] = new short[3];
					cells[i][0][0] = 2;
					for(int k = 0; k < 2; k++)
						cells[i][0][k+1] = readShort(input);

					short pieceCount = readShort(input);
					cells[i][1] = new short[4 * pieceCount];

					int idx = 0;
					// Each piece keeps image, position index, offset index and size index, in the
					// order getPieceValue reads them.
					for(int p = 0; p < pieceCount; p++) {
						input.skip(1L);
						cells[i][1][idx++] = readByteValue(input);
						cells[i][1][idx++] = readShort(input);
						cells[i][1][idx++] = readShort(input);
						cells[i][1][idx++] = readShort(input);
					}
				}
			}

			// remaining layers are folded into bit flags of the flag layer's cells
			for(int i = 0; i < layerCount - mapLayerCount; i++) {
				input.skip(7);
				short pieceCount = readShort(input);
				int idx = 0;
				for(int p = 0; p < pieceCount; p++) {
					input.skip(1L);
					// Piece p of extra layer i maps to cell p of the flag layer, so both must list
					// cells in the same order. Each layer adds its bit once per cell, so a cell
					// present in extra layers 0 and 2 gets 1+4=5.
					if(readByteValue(input) != 255)
						cells[flagLayer][1][p * 3 + 2] += power(2, i);
					input.skip(2L);
				}
			}

			input.close();
			System.gc();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println("fuck, call Sam");
		}
	}

	/**
	 * Rows, columns or bits outside the grid give false rather than an exception.
	 */
	public final boolean isOpaque(int row, int col, int bit) {
		if(row < 0 || row >= getRows(flagLayer) || col < 0 || col >= getCols(flagLayer) || bit < 0 || bit >= 15)
			return false;
		// Cells are stored row by row, three shorts each: with 20 columns, row 2 col 5 starts at
		// 120+15=135, and its flags sit at 137.
		int index = getCols(flagLayer) * 3 * row + col * 3;
		if((cells[flagLayer][1][index + 2] & power(2, bit)) != 0)
			return true;
		return false;
	}

	/**
	 * Maps a point to a cell by subtracting the layer offset and dividing by the cell size: offset
	 * (0,0), 16x16 cells and point (40,20) give row 1, col 2. Only non-empty cells of a grid
	 * layer, inside the grid, count.
	 */
	public final boolean collides(int x, int y, int layer) {
		if(getType(layer) != 1)
			return false;
		int row = (y - getOffsetY(layer)) / getCellHeight(layer);
		int col = (x - getOffsetX(layer)) / getCellWidth(layer);
		if(col < 0 || col >= getCols(layer) || row < 0 || row >= getRows(layer))
			return false;
		int index = getCols(layer) * 3 * row + col * 3;
		if(cells[layer][1][index] != 255)
			return true;
		return false;
	}

	/**
	 * Uses the same point-to-cell mapping as collides, but tests one flag bit of the flag layer.
	 */
	public final boolean collidesAt(int x, int y, int bit) {
		return isOpaque((y - getOffsetY(flagLayer)) / getCellHeight(flagLayer), (x - getOffsetX(flagLayer)) / getCellWidth(flagLayer), bit);
	}

	/**
	 * A grid's width is cell width times columns; a piece layer reports its stored size; any other
	 * type gives -1.
	 */
	public final short getWidth(int layer) {
		switch(getType(layer)) {
		case 1: 
			return (short)(getCellWidth(layer) * getCols(layer));
		case 2:
			return dimensions[cells[layer][0][2]][0];
		}
		return -1;
	}

	public final short getHeight(int layer) {
		switch(getType(layer)) {
		case 1:
			return (short)(getCellHeight(layer) * getRows(layer));
		case 2:
			return dimensions[cells[layer][0][2]][1];
		}
		return -1;
	}

	/**
	 * Rows are the first value of the pair and columns the second.
	 */
	public final short getRows(int layer) {
		if(getType(layer) == 1)
			return dimensions[cells[layer][0][3]][0];
		return -1;
	}

	public final short getCols(int layer) {
		if(getType(layer) == 1)
			return dimensions[cells[layer][0][3]][1];
		return -1;
	}

	public final short getCellWidth(int layer) {
		if(getType(layer) == 1)
			return dimensions[cells[layer][0][2]][0];
		return -1;
	}

	public final short getCellHeight(int layer) {
		if(getType(layer) == 1)
			return dimensions[cells[layer][0][2]][1];
		return -1;
	}

	public final short getType(int layer) {
		return cells[layer][0][0];
	}

	public final short getOffsetX(int layer) {
		return dimensions[cells[layer][0][1]][0];
	}

	public final short getOffsetY(int layer) {
		return dimensions[cells[layer][0][1]][1];
	}

	/**
	 * Saves the caller's clip, narrows it for each cell or piece so only that image region shows,
	 * and restores it at the end.
	 */
	public final void paint(Graphics g, int layer) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		switch(getType(layer)) {
		case 1: 
			int startRow = 0;
			int endRow = 0;

			// Example: offset 0, clip top 50, clip height 100, cell height 16 draws rows 3 to 9,
			// covering y 48..160; endRow is then clamped to the grid.
			if(getOffsetY(layer) < clipY) {
				startRow = (clipY - getOffsetY(layer)) / getCellHeight(layer);
				endRow = (clipY - getOffsetY(layer) + clipH) / getCellHeight(layer) + 1;
			} else {
				endRow = clipH / getCellHeight(layer) + 1;
			}

			if(endRow > getRows(layer))
				endRow = getRows(layer);

			int startCol = 0;
			int endCol = 0;

			if(getOffsetX(layer) < clipX) {
				startCol = (clipX - getOffsetX(layer)) / getCellWidth(layer);
				endCol = (clipX - getOffsetX(layer) + clipW) / getCellWidth(layer) + 1;
			} else {
				endCol = clipW / getCellWidth(layer) + 1;
			}

			if(endCol > getCols(layer))
				endCol = getCols(layer);

			int baseX = getOffsetX(layer) + startCol * getCellWidth(layer);
			int baseY = getOffsetY(layer) + startRow * getCellHeight(layer);
			int x = baseX;
			int y = baseY;
			for(int row = startRow; row < endRow; row++) {
				for(int col = startCol; col < endCol; col++) {
					// Each cell draws its whole image shifted back by the cell's image offset, and
					// the clip limits it to the cell rectangle.
					if(getCellValue(row, col, layer, 30000) != 255) {
						g.setClip(x, y, getCellWidth(layer), getCellHeight(layer));
						g.drawImage(images[getCellValue(row, col, layer, 30000)], x - getCellValue(row, col, layer, 30001), 
								y - getCellValue(row, col, layer, 30002), Graphics.TOP | Graphics.LEFT);
					}
					x += getCellWidth(layer);
				}
				x = baseX;
				y += getCellHeight(layer);
			}
			break;

		case 2:
			for(int piece = 0; piece < cells[layer][1].length / 4; piece++) {
				int pieceX = getPieceValue(layer, piece, 30003) + getOffsetX(layer);
				int pieceY = getPieceValue(layer, piece, 30004) + getOffsetY(layer);
				short pieceW = getPieceValue(layer, piece, 30005);
				short pieceH = getPieceValue(layer, piece, 30006);
				// Pieces wholly outside the clip rectangle are skipped.
				if(pieceX > clipX + clipW || pieceX + pieceW < clipX || pieceY > clipY + clipH || pieceY + pieceH < clipY)
					continue;
				short offX = getPieceValue(layer, piece, 30001);
				short offY = getPieceValue(layer, piece, 30002);
				short imgIdx = getPieceValue(layer, piece, 30000);
				g.setClip(pieceX, pieceY, pieceW, pieceH);
				g.drawImage(images[imgIdx], pieceX - offX, pieceY - offY, Graphics.TOP | Graphics.LEFT);
			}

			break;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void loadImage(String path, int index) {
		try {
			images[index] = Image.createImage(path);
		} catch (IOException e) {
			System.out.println("read image error : " + path);
		}
	}

	private short readByteValue(DataInputStream input) throws IOException {
		return (short)input.readUnsignedByte();
	}

	// little-endian 16-bit value
	public final short readShort(DataInputStream input) throws IOException {
		byte[] bytes = new byte[2];
		input.readFully(bytes, 0, 2);
		// Low byte first: bytes 0x34, 0x12 give 0x1234; results from 0x8000 up come out negative.
		return (short)(bytes[0] & 0xff | (bytes[1] << 8) & 0xff00);
	}

	// which: 30000 image index, 30001/30002 image offset x/y
	private short getCellValue(int row, int col, int layer, int which) {
		if(getType(layer) != 1)
			return -1;
		int index = getCols(layer) * 3 * row + col * 3;
		switch(which) {
		case 30000:
			return cells[layer][1][index];
		case 30001:
			return dimensions[cells[layer][1][index + 1]][0];
		case 30002:
			return dimensions[cells[layer][1][index + 1]][1];
		}
		return -2;
	}

	// which: 30000 image index, 30001/30002 image offset, 30003/30004 position, 30005/30006 size
	private short getPieceValue(int layer, int piece, int which) {
		if(getType(layer) != 2)
			return -1;
		switch(which) {
		case 30000:
			return cells[layer][1][piece * 4];
		case 30001:
			return dimensions[cells[layer][1][piece * 4 + 2]][0];
		case 30002:
			return dimensions[cells[layer][1][piece * 4 + 2]][1];
		case 30003:
			return dimensions[cells[layer][1][piece * 4 + 1]][0];
		case 30004:
			return dimensions[cells[layer][1][piece * 4 + 1]][1];
		case 30005:
			return dimensions[cells[layer][1][piece * 4 + 3]][0];
		case 30006:
			return dimensions[cells[layer][1][piece * 4 + 3]][1];
		}

		return -1;

	}

	/**
	 * exp 0 gives 1; otherwise base is multiplied in exp-1 more times, so power(2,3) is 8.
	 */
	private int power(int base, int exp) {
		int result = base;
		if(exp == 0)
			return 1;
		for(int k = 0; k < exp - 1; k++)
			result *= base;
		return result;
	}
}
