/*
 * Decodes a GIF stream into full-screen ARGB frames for a J2ME display. decode resets state,
 * readHeader reads the signature, screen size and global color table, and readFrames walks the
 * block introducers. A graphic control extension sets disposal, transparency and delay for the
 * next image only. Each image descriptor is LZW-decoded into pixelBuffer, composited onto a
 * full-size canvas according to the previous frame's disposal, and stored as an ImageHolder in
 * frames. Readers share the status field and each loop stops once it is nonzero; getFrameCount and
 * getFrame reflect the last decode.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
* Decodes an animated GIF file to a sequence of J2ME-compatible Images, which can be 
* obtained individually.
*/
public final class GifDecoder
{
	/**
	 * Set by decode and read by every reader method below.
	 */
	private DataInputStream	stream;
	/**
	 * 0 means no error, 1 unreadable or malformed data, 2 no input stream; readers set it and
	 * loops stop on hasError.
	 */
	private int				status;
	
	private int				width;			/* full image width */
	private int				height;			/* full image height */
	private boolean			hasGlobalColorTable;
	private int				globalColorTableSize;
	private int[]			globalColorTable;
	private int[]			localColorTable;
	private int[]			activeColorTable;
	private int				bgColorIndex;
	/**
	 * Background colour taken from the global table at bgColorIndex, or transparent zero when a
	 * frame without a local table has the background index equal to the transparent index; copied
	 * to prevClearColor after each frame for disposal method 2.
	 */
	private int				clearColor;
	private int				prevClearColor;

	private boolean			hasLocalColorTable;
	private boolean			interlaced;
	private int 			localColorTableSize;
	
	private int				frameX;			/* current frame location */
	private int				frameY;
	private int				frameWidth;
	private int				frameHeight;
	private int				prevX;			/* previous frame location */
	private int				prevY;
	
	private int				prevWidth;
	private int				prevHeight;
	private Image			frameImage;		/* current frame */
	private Image			prevImage;		/* previous frame */
	
	/**
	 * A sub-block length is a single byte, at most 255, so one block always fits.
	 */
	private byte[]			blockBuffer = new byte[256]; 	/* current data block */
	private int				blockSize = 0;	/* block size */
	
	
	/**
	 * Disposal requested by the latest graphic control extension for the coming image;
	 * prevDisposal holds the previous frame's request, applied while compositing the current one.
	 */
	private int				pendingDisposal = 0;	/* disposal method */
	private int				prevDisposal = 0;
	
	private boolean			transparentFlag = false;
	private int				frameDelay = 0;	/* delay in milliseconds */
	
	/**
	 * Set by the graphic control extension and only consulted while transparentFlag is true.
	 */
	private int				transparentIndex;
	/**
	 * LZW string table indexed by code, sized for the 12-bit maximum of 4096 codes; allocated on
	 * the first frame and reused.
	 */
	private short[]			prefixTable;
	private byte[]			suffixTable;
	private byte[]			codeStack;
	private byte[]			pixelBuffer;   //decoding buffer
	
	private Vector			frames;
	private int				frameCount;
	
	public final int getFrameCount()
	{
		return frameCount;
	}
		
	/**
	 * Returns null for an index outside 0..frameCount-1.
	 */
	public final Image getFrame(int n)
	{
		Image im = null;
		if (n >=0 && n < frameCount)
		{
			im = ((ImageHolder)frames.elementAt(n)).image;
		}
		return im;
	}
	
	public final int decode(DataInputStream inStream)
	{
		status = 0;
		
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		localColorTable = null;
		
		if (inStream != null)
		{
			stream = inStream;
			// Must run first: it sets width, height and the global table that every frame uses.
			readHeader();
			
			if (!hasError())
			{
				readFrames();
				if (frameCount < 0)
				{
					status = 1;
				}
			}
		}
		else
		{
			status = 2; 	/* no source datastream found */
		}
		try
		{
			inStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
	private boolean hasError()
	{
		if (status != 0)
		{
			return true;
		}
		return false;
	}
	
	/* get the next byte */
	private int readByte()
	{
		// read returns -1 at end of stream and it is passed on unchanged, so the end shows up as a
		// -1 code; an IOException sets status 1 and yields 0.
		int c = 0;
		try
		{
			c = stream.read();
		}
		catch (Exception e)
		{
			status = 1;
		}
		return c;
	}
	
	/* read next block */
	private int readBlock()
	{
		// The first byte is the sub-block length; zero marks a block terminator and no data is
		// read.
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0)
		{
			try
			{
				int count = 0;
				// read may deliver fewer bytes than asked, so loop until the block is full or the
				// stream ends.
				while (n < blockSize)
				{
					count = stream.read(blockBuffer, n, blockSize - n);
					if (count==-1)
						break;
					n += count;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (n < blockSize)
			{
				status = 1;
			}
		}
		return n;
	}
	
	/* read color table for n colors */
	private int[] readColorTable(int n)
	{
		// Three bytes per entry, in red, green, blue order.
		int nbytes = 3 * n;
		byte[] tab = new byte[nbytes];
		try
		{
			stream.readFully(tab);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Always 256 entries so any 8-bit pixel index is in range; entries past n stay 0, which
		// compositing treats as transparent.
		int[] colors = new int[256];
		int i = 0, j = 0;
		while (i < n)
		{
			/* i stands for index, j stands for byte offset */
			int r = tab[j++] & 0xff;
			int g = tab[j++] & 0xff;
			int b = tab[j++] & 0xff;
			// Opaque ARGB, e.g. r=0x12, g=0x34, b=0x56 gives 0xFF123456.
			colors[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return colors;
	}
	
	/* main loop */
	private void readFrames()
	{
		int code;
		boolean done=false;

		while (!done)
		{
			
			if (hasError())
			{
				break;
			}
			// 0x2C starts an image, 0x21 an extension, 0x3B ends the file; a -1 at end of stream
			// lands in default.
			code = readByte();
			switch (code)
			{
				case 0:
					break;
				case 0x2C: 		/* image separator */
					frameX = readShort();
					frameY = readShort();
					frameWidth = readShort();
					frameHeight = readShort();
					// A -1 from end of stream makes readShort negative; the product check keeps
					// npix from overflowing an int.
					if ((frameX < 0) || (frameY < 0) || (frameWidth < 0) || (frameHeight < 0)
						|| ((long)frameWidth * frameHeight > Integer.MAX_VALUE))
					{
						status = 1;
						break;
					}
					code = readByte();
					
					hasLocalColorTable = (code & 0x80) != 0;
					interlaced = (code & 0x40) != 0;
						
					// 2 shifted by the low three bits: 0 gives 2 entries, 7 gives 256.
					localColorTableSize = 2 << (code & 7);
					if (hasLocalColorTable)
					{
						/* Localcolortable available, read it! */
						localColorTable = readColorTable(localColorTableSize);
						activeColorTable = localColorTable;
					}
					else
					{
						/* No local color table, use the global one */
						activeColorTable = globalColorTable;
						
						if (bgColorIndex == transparentIndex)
						{
							clearColor = 0x00000000;
						}
					}
						
					int backupTransparent=0;
						
					/* still no colortable .. exit! */
					if (activeColorTable==null)
					{
						status = 1;
					}
					else if (transparentFlag)
					{
						if ((transparentIndex < 0) || (transparentIndex >= activeColorTable.length))
						{
							status = 1;
						}
						else
						{
							// The transparent entry is zeroed so compositing skips it, and
							// restored after the frame because the global table is shared across
							// frames.
							backupTransparent=activeColorTable[transparentIndex];
							activeColorTable[transparentIndex] = 0x00000000;
						}
					}
						
					if (!hasError())
					{
						int npix = frameWidth * frameHeight;
						// Only grows, so one buffer serves every frame.
						if ((pixelBuffer == null) || (pixelBuffer.length < npix))
						{
							pixelBuffer = new byte[npix]; /* empty buffer */
						}
						if (prefixTable == null)
						{
							prefixTable = new short[4096];
						}
						if (suffixTable == null)
						{
							suffixTable = new byte[4096];
						}
						if (codeStack == null)
						{
							codeStack = new byte[4097];
						}

						/*  decode pixel stream  */
							
						/*  Initialize GIF data stream decoder.  */

						int data_size = readByte();
						// data_size is the minimum code size, e.g. 8 gives clear 256, end 257,
						// first free slot 258 and 9-bit codes with mask 511.
						int clear = 1 << data_size;
						int end_of_information = clear + 1;
						int available = clear + 2;
						int old_code = -1;
						int code_size = data_size + 1;
						int code_mask = (1 << code_size) - 1;
							
						// Root codes below clear stand for single pixel values.
						for (code = 0; code < clear; code++)
						{
							prefixTable[code] = 0;
							suffixTable[code] = (byte)code;
						}
						
						/*  Decode GIF pixel stream.  */
						int datum = 0;
						int first = 0;
						int top = 0;
						int pi = 0;
						
						int n2 = 0;
						int bits = 0;
						int count = 0;
						int i=0;
						
						// Each pass emits one pixel; when codeStack is empty, the next code is
						// decoded and its string pushed in reverse, so pops come out in order.
						while (i < npix) 
						{
							if (top == 0)
							{
								if (bits < code_size)
								{
									/*  Load bytes until there are enough bits for a code. */
									if (n2 == 0)
									{
										/*  Read a new data block. */
										n2 = readBlock();
										
										if (n2 <= 0)
										{
											break;
										}
										count = 0;
									}
									
									// Codes are packed least-significant-bit first, so each new
									// byte goes above the bits already held in datum.
									datum += ((blockBuffer[count] & 0xff) << bits);
									
									bits += 8;
									count++;
									n2--;
								
									continue;
								}
								
								/*  Get the next code.  */
								code = datum & code_mask;
								
								datum >>= code_size;
								bits -= code_size;

								/*  Interpret the code  */
								if ((code > available) || (code == end_of_information))
								{
									break;
								}

								if (code == clear)
								{
									/*  Reset decoder.  */
									code_size = data_size + 1;  
									code_mask = (1 << code_size) - 1;
									available = clear + 2;
									old_code = -1;

									continue;
								}

								// The first code after a clear outputs one pixel and adds no table
								// entry.
								if (old_code == -1)
								{
									codeStack[top++] = suffixTable[code];
									old_code = code;
									first = code;

									continue;
								}
									
								int in_code = code;

								// A code equal to the next free slot is not defined yet: its
								// string is old_code's string plus that string's first pixel, so
								// push first, then expand old_code.
								if (code == available)
								{
									codeStack[top++] = (byte)first;
									code = old_code;
								}

								// Follows the prefix chain, pushing each suffix, until a root code
								// remains.
								while (code > clear)
								{
									codeStack[top++] = suffixTable[code];
									code = prefixTable[code];
								}

								// First pixel of the decoded string, used for the new entry and
								// for the next not-yet-defined code.
								first = suffixTable[code] & 0xff;
									
								/*  Add a new string to the string table */ 
									
								if (available >= 4096)
								{
									break;
								}

								codeStack[top++] = (byte)first;
								prefixTable[available] = (short)old_code;
									
								suffixTable[available] = (byte)first;
								available++;
								// Width grows when the next free slot reaches a power of two, e.g.
								// mask 511 and available 512 give code_size 10 and mask 1023;
								// growth stops at 4096.
								if (((available & code_mask) == 0) && (available < 4096))
								{
									code_size++;
									code_mask += available;
								}
							
								old_code = in_code;
							} //end top==0
								
							/*  Pop a pixel off the pixel stack */
							top--;
							
							pixelBuffer[pi++] = codeStack[top];
							
							i++;
						} //endWhile
					
						// If the data ends early, remaining pixels become index 0.
						for (i = pi; i < npix; i++)
						{
							pixelBuffer[i] = 0; /* clear missing pixels */
						}

						/*  Skip to the block terminator  */
						
						skipBlocks();
							
						/*  Continue decoding if no errors  */
						if (!hasError())
						{
							// Counted before compositing, so the disposal 3 arithmetic includes
							// the current frame.
							frameCount++;
							frameImage = Image.createImage(width, height);
							
							// Full logical-screen canvas, all 0 (transparent) until a previous
							// frame is copied in.
							int[] img = new int[width * height];

							
							// 1 keeps the previous frame, 2 keeps it and clears its rectangle, 3
							// restores the frame before it; 0 only applies before the first frame.
							if (prevDisposal > 0)
							{
								if (prevDisposal == 3)
								{
									/*  Use prior image */
									int n = frameCount - 2;
									// For the third frame frameCount is 3, n is 1 and frame 0 is
									// used; for the second frame n is 0, so the canvas stays
									// transparent.
									if (n > 0)
									{
										prevImage = getFrame(n - 1);
									}
									else
									{
										prevImage = null;
									}
								}
								if (prevImage != null)
								{
									prevImage.getRGB(img, 0, width, 0, 0, width, height);
									if (prevDisposal == 2)
									{
										/*  Fill background colour */
										int c = 0x00000000;
										if (!transparentFlag)
										{
											c = prevClearColor;
										}
											
										// Clears the previous frame's rectangle, clipped at the
										// canvas bottom and right edge.
										for (int my = 0; my < prevHeight; my++)
										{
											int row = prevY + my;
											if (row >= height)
											{
												break;
											}
											int line = row * width;
											int k0 = line + prevX;
											int k1 = k0 + prevWidth;
											if ((line + width) < k1)
											{
												k1 = line + width;
											}
											for (int k = k0; k < k1; k++)
											{
												img[k] = c;
											}
										}
									}
								}
							}
							
							/*  Set initial rasters */
							
							int ipass = 1;
							// Interlaced rows come in four passes: from 0 step 8, from 4 step 8,
							// from 2 step 4, from 1 step 2; e.g. frameHeight 10 maps y to
							// 0,8,4,2,6,1,3,5,7,9.
							int inc = 8;
							int line = 0;
							
							for (int y = 0; y < frameHeight; y++)
							{
								int iline = y;
								if (interlaced)
								{
									/* pick the row for the current interlace pass */
									if (line >= frameHeight)
									{	
										ipass++;
										switch(ipass)
										{
											case 2:
												line = 4;
												break;
											case 3:
												line = 2;
												inc = 4;
												break;
											case 4:
												line = 1;
												inc = 2;
												break;
											default:
												break;
										}
									}
									iline = line;
									line += inc;
								} //if
								
								// Shifts the row onto the canvas and skips rows below it; columns
								// are clipped at the row's right edge.
								if ((iline= iline + frameY) < height) 
								{
									int rowStart = iline * width;
									int k0 = rowStart + frameX;
									int k1 = k0 + frameWidth;
									if ((rowStart + width) < k1)
									{
										k1 = rowStart + width;
									}
									// pixelBuffer keeps rows in decode order, so y rather than
									// iline indexes it.
									int j0 = y*frameWidth;
									for (int k = k0; k < k1; k++)
									{	
										int colorIndex = pixelBuffer[j0++] & 0xff;
										int tc = activeColorTable[colorIndex];
										// A zero colour (transparent index or unfilled entry)
										// leaves the underlying canvas pixel showing.
										if (tc!=0)
											img[k] = tc;
									}
								}
							}
								
							/*  Create image out of decoded data; zero pixels stay transparent */
								
							frameImage = Image.createRGBImage(img, width, height, true);
							frames.addElement(new ImageHolder(frameImage, frameDelay));
							if (transparentFlag)
							{
								activeColorTable[transparentIndex] = backupTransparent;
							}
							// Saves this frame's geometry and disposal for the next one, then
							// resets the extension-derived values so they apply to one image only.
							prevDisposal = pendingDisposal;
							prevX = frameX;
							prevY = frameY;
							prevWidth = frameWidth;
							prevHeight = frameHeight;
							prevImage = frameImage;
							prevClearColor = clearColor;
							pendingDisposal = 0;
							transparentFlag = false;
							frameDelay = 0;
							localColorTable = null;

						} //(!hasError())
					} //(!hasError())
					
				break;
				
				/* extension block, 0x21 */
				case 0x21:
					code = readByte();
					switch (code)
					{
						case 0xF9:
							readByte(); 		/* block size */
							code = readByte();
							/*  packed fields: disposal method and transparency flag  */
							
							pendingDisposal = (code & 0x1C) >> 2;
							if (pendingDisposal == 0)
							{
								pendingDisposal = 1; /* read as "don't dispose" */
							}
							
							transparentFlag = (code & 1) != 0;
							// Delay is stored in hundredths of a second, e.g. 5 becomes 50 ms.
							frameDelay = readShort() * 10; /* delay in miliseconds */
							transparentIndex = readByte();
							// Block terminator.
							readByte();		
						break;
						
						/* applicationblock */
						case 0xFF:
							// The first sub-block holds the 11-byte application identifier.
							readBlock();  //blockBuffer -> data

							String app = "";
							for (int j = 0; j < 11; j++)
							{
								app += (char)blockBuffer[j];
							}
							
							if (app.equals("NETSCAPE2.0"))
							{
								// Both branches skip the remaining sub-blocks up to the
								// zero-length terminator.
								skipAppBlocks();
							}
							else
							{
								/* unknown app block */
								skipBlocks();
							}
						break;
						
						/* not implemented */
						default: 
							skipBlocks();
						break;
					}
					
				break;
				
				case 0x3B: /* trailerbyte or gifterminator */
					done=true;
					continue;
				
				default:
					// Any other introducer, including -1 at end of stream, sets status 1 and ends
					// the loop on the next pass.
					status = 1;
			} // end switch
		} //end while
	}
	
	/*  Reads gif-format header information  */
	private void readHeader()
	{		
		// Six characters of signature and version; only the GIF prefix is checked.
		String id = "";
		for (int i = 0; i < 6; i++)
		{
			id += (char)readByte();
		}
		if (!id.startsWith("GIF"))
		{
			status = 1;
			return;
		}
	
		/* Read Logical Screen Descriptor */
		width = readShort();
		height = readShort();
		if ((width <= 0) || (height <= 0) || ((long)width * height > Integer.MAX_VALUE))
		{
			status = 1;
			return;
		}
		
		
		// Bit 7 flags a global table and the low three bits give its size.
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; 
		globalColorTableSize = 2 << (packed & 7);
		bgColorIndex = readByte(); /* background color index */
		// Pixel aspect ratio byte, ignored.
		readByte(); 
		
		
		/* Read Global Color Table (map)  */
		if (hasGlobalColorTable && !hasError())
		{
			globalColorTable = readColorTable(globalColorTableSize);
			if ((bgColorIndex >= 0) && (bgColorIndex < globalColorTable.length))
			{
				clearColor = globalColorTable[bgColorIndex];
			}
		}
	}
	
	private void skipAppBlocks()
	{
		do
		{
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}

	private int readShort()
	{
		// Little-endian, e.g. bytes 0x40, 0x01 give 320.
		return readByte() | (readByte() << 8);
	}
	
	private void skipBlocks()
	{
		do
		{
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}
	
	
}
