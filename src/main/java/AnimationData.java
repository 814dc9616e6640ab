/*
 * Loads animation tables from a binary resource stream into public fields: four-byte entries,
 * six-byte frame records per animation and frame, and four-byte part lists per frame, together
 * with the p object kept as sheet. The String constructor reads the stream one byte at a time
 * through readFrames. The constructor taking a p reads it in blocks through readPackedFrames,
 * which also writes an x-mirrored copy of each animation, so frameData and frameParts then hold
 * twice the stream's animation count. Bytes 4 and 5 of each frame record are stored as the change
 * from the previous position, not as the position itself. Read errors are printed, not thrown, and
 * leave the fields partly built.
 */
import com.a.a.e.p;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class AnimationData 
{
	/**
	 * The p object the tables go with; both readers set it before touching the stream, so it is
	 * set even when reading fails.
	 */
	public p sheet;
	/**
	 * One four-byte record per entry, in stream order; a part refers to an entry by its position
	 * here, and readPackedFrames uses bytes 2 and 3 when mirroring.
	 */
	public byte[][] entries;
	/**
	 * Indexed [animation][frame]; bytes 0 to 3 come from the stream, and bytes 4 and 5 are the x
	 * and y steps from the previous frame's position, or from the animation's initial position for
	 * frame 0.
	 */
	public byte [][][]frameData;
	/**
	 * Indexed [animation][frame][part]; each part holds entry index, x, y and flip code, as read
	 * or as mapped for a mirrored copy.
	 */
	public byte [][][][]frameParts;
	
	/**
	 * Leaves all four fields null.
	 */
	public AnimationData(){
	}
	public AnimationData(String file,String file2)
	{
		try
		{
			// Both names get a leading slash. The finally block closes the stream whether or not
			// reading succeeds; readFrames handles its own IOException, so the catch below sees
			// only errors that escape it, such as one from close.
			final InputStream is = MIDPHelper.b(getClass(), "/" + file2);
			try
			{
				final p r = p.x("/" + file);

				readFrames(r,is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException ex)
		{
			// Nothing is rethrown, so a failed load still yields an object, with the fields that
			// were not reached left null.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes a sprite sheet that is already loaded and reads the packed layout, which also builds
	 * mirrored animations.
	 */
	public AnimationData(p r,String file2)
	{
		// Same resource handling as the String constructor, but the caller's p is kept as sheet
		// and the stream goes through readPackedFrames.
		try
		{
			final InputStream is = MIDPHelper.b(getClass(), "/" + file2);
			try
			{
				readPackedFrames(r,is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void readFrames(p r,InputStream is)
	{
		
		
		sheet = r;
		
		// Layout: entry count, four bytes per entry, animation count, then per animation a frame
		// count plus one, an initial x and y, and per frame six bytes, a part count and four bytes
		// per part. read() returns -1 at end of stream: a count read that way makes an array
		// allocation throw NegativeArraySizeException, which this catch does not handle, while any
		// other byte simply becomes -1.
		try{
			int i, currentAnim, currentFrame;
			byte prevX, prevY;
			int animsCount;
			int framesCount;
			int partsCount;
			
			// read entries
			entries = new byte[animsCount = is.read()][];
			for (i = 0; i < animsCount; ++i)	{
				entries[i] = new byte[4];

				entries[i][0] = (byte) is.read();
				entries[i][1] = (byte) is.read();
				entries[i][2] = (byte) is.read();	// width
				entries[i][3] = (byte) is.read();	// height
			}
			
			// num of anims
			frameData = new byte[animsCount=is.read()][][];
			frameParts = new byte[animsCount][][][];
			
			for (currentAnim = 0; currentAnim < animsCount; currentAnim++)
			{
				// The stored frame count is one more than the frames that follow: a byte of 5
				// gives 4 frames, and a byte of 0 gives -1 and throws. Only pos[currentAnim] is
				// used; it keeps each frame's absolute position so the next frame's step can be
				// taken from it.
				final byte[][][] pos = new byte[animsCount][framesCount = (is.read() - 1)][2];
				frameData[currentAnim] = new byte[framesCount][];
				// num of frames
				frameParts[currentAnim] = new byte[framesCount][][];
				
				// Frame 0's step is measured from this position; it is not stored anywhere else.
				prevX=(byte)is.read();	//init x
				prevY=(byte)is.read();	//init y
				
				for (currentFrame = 0; currentFrame < framesCount; currentFrame++)
				{
					frameData[currentAnim][currentFrame] = new byte[6];
					
					frameData[currentAnim][currentFrame][0] = (byte) is.read();
					frameData[currentAnim][currentFrame][1] = (byte) is.read();
					frameData[currentAnim][currentFrame][2] = (byte) is.read();
					frameData[currentAnim][currentFrame][3] = (byte) is.read();

					// The stream gives an absolute position, but it is kept only in pos; the
					// record gets the difference instead.
					pos[currentAnim][currentFrame][0] = (byte) is.read();
					pos[currentAnim][currentFrame][1] = (byte) is.read();
					
					// Differences wrap to a byte: an initial (10,20) with frame positions (12,20)
					// and (15,18) gives steps (2,0) and then (3,-2).
					if (currentFrame == 0)
					{
						// offx, offy
						frameData[currentAnim][currentFrame][4] = (byte) (pos[currentAnim][currentFrame][0] - prevX);
						frameData[currentAnim][currentFrame][5] = (byte) (pos[currentAnim][currentFrame][1] - prevY);
					}
					else
					{
						frameData[currentAnim][currentFrame][4] = (byte) (pos[currentAnim][currentFrame][0] - pos[currentAnim][currentFrame - 1][0]);		// offx
						frameData[currentAnim][currentFrame][5] = (byte) (pos[currentAnim][currentFrame][1] - pos[currentAnim][currentFrame - 1][1]);		// offy
					}
					
					// read parts
					partsCount = is.read();
					// A part count of 0 gives a frame with no parts. The loop reuses i, which is
					// free again because the entry loop has finished.
					frameParts[currentAnim][currentFrame] = new byte[partsCount][];
					for (i = 0; i < partsCount; ++i)
					{
						frameParts[currentAnim][currentFrame][i] = new byte[4];
						frameParts[currentAnim][currentFrame][i][0] = (byte) is.read();	// entry index
						frameParts[currentAnim][currentFrame][i][1] = (byte) is.read();	// x
						frameParts[currentAnim][currentFrame][i][2] = (byte) is.read();	// y
						frameParts[currentAnim][currentFrame][i][3] = (byte) is.read();	// flip
					}
				}
			}
	        
		}
		catch (IOException e) 	{
			// Fields filled so far stay as they are; the rest remain null.
			e.printStackTrace();
		} 
		
	}
	
	// each animation read is stored together with a horizontally mirrored copy two slots away
	private void readPackedFrames(p r,InputStream is)
	{
		// Same stream layout as readFrames, but entries, frame data and parts are read in blocks.
		// Each block is read whole; a stream that ends first throws EOFException.
		int i, currentAnim, currentFrame;
		byte prevX, prevY;
		int animsCount;
		int framesCount;
		int partsCount;
		
		// Set before the try, so sheet holds r even if the first read fails.
		sheet = r;
		try{
			
			// read entries
			entries = new byte[animsCount = is.read()][];
			// All entries are fetched in one readFully of count times four bytes; with 0 entries
			// the block is empty and nothing is read.
			final byte [] headerentries = new byte [animsCount * 4];
			
			// Each new DataInputStream only wraps is and is never closed here. readFully blocks
			// until the array is full, or throws EOFException if the stream ends first.
			new DataInputStream(is).readFully(headerentries);
			
			for (i = 0; i < animsCount; ++i)	{
				entries[i] = new byte[4];

				entries[i][0] = headerentries[i * 4 + 0];
				entries[i][1] = headerentries[i * 4 + 1];
				entries[i][2] = headerentries[i * 4 + 2];	// width
				entries[i][3] = headerentries[i * 4 + 3];	// height
			}
			
			// num of anims
			frameData = new byte[2 * (animsCount=is.read())][][];
			// Twice the stream's animation count, because every animation read gets a mirrored
			// copy.
			frameParts = new byte[2 * animsCount][][][];
			
			// Each pass reads two animations, so the count must be even for them to fit. Pass c
			// stores the first at 2c with its mirror at 2c+2, and the second at 2c+3 with its
			// mirror at 2c+1. For a count of 4, pass 0 fills slots 0, 2, 3, 1 and pass 2 fills 4,
			// 6, 7, 5; with a count of 3, pass 2 reaches slot 6 of 6 and throws
			// ArrayIndexOutOfBoundsException.
			for (currentAnim = 0; currentAnim < animsCount; currentAnim+=2)
			{
				// num of frames
				final byte[][][] pos = new byte[2 * animsCount][framesCount = (is.read() - 1)][2];
				
				// The read animation and its mirror get the same frame count; only the read one
				// has positions in pos, under index 2c.
				frameData[currentAnim * 2 + 0] = new byte[framesCount][];
				frameParts[currentAnim * 2 + 0] = new byte[framesCount][][];
				
				frameData[currentAnim * 2 + 2] = new byte[framesCount][];
				frameParts[currentAnim * 2 + 2] = new byte[framesCount][][];
				
				prevX=(byte)is.read();	//init x
				prevY=(byte)is.read();	//init y
				
				for (currentFrame = 0; currentFrame < framesCount; currentFrame++)
				{
					// The same six fields that readFrames reads one at a time.
					final byte [] bframeData = new byte [ 6 ];
					
					new DataInputStream(is).readFully(bframeData);
					
					frameData[currentAnim * 2 + 0][currentFrame] = new byte[6];
					frameData[currentAnim * 2 + 2][currentFrame] = new byte[6];
					
					frameData[currentAnim * 2 + 0][currentFrame][0] = bframeData[0];
					frameData[currentAnim * 2 + 0][currentFrame][1] = bframeData[1];
					// Bytes 1 to 3 are copied unchanged to the mirror.
					frameData[currentAnim * 2 + 2][currentFrame][1] = frameData[currentAnim * 2][currentFrame][1];
					
					frameData[currentAnim * 2 + 0][currentFrame][2] = bframeData[2];
					frameData[currentAnim * 2 + 2][currentFrame][2] = frameData[currentAnim * 2][currentFrame][2];
					
					frameData[currentAnim * 2 + 0][currentFrame][3] = bframeData[3];
					frameData[currentAnim * 2 + 2][currentFrame][3] = frameData[currentAnim * 2][currentFrame][3];

					// The mirror's byte 0 is byte 2 minus the original byte 0, so this must follow
					// the copy of byte 2: with byte 0 = 3 and byte 2 = 10 the mirror gets 7.
					frameData[currentAnim * 2 + 2][currentFrame][0] = (byte) (-frameData[currentAnim * 2][currentFrame][0] + frameData[currentAnim * 2 + 2][currentFrame][2]);
					
					pos[2 * currentAnim][currentFrame][0] = bframeData[4];
					pos[2 * currentAnim][currentFrame][1] = bframeData[5];
					
					if (currentFrame == 0)
					{
						// offx, offy
						frameData[2 * currentAnim + 0][currentFrame][4] = (byte) (pos[2 * currentAnim][currentFrame][0] - prevX);
						frameData[2 * currentAnim + 0][currentFrame][5] = (byte) (pos[2 * currentAnim][currentFrame][1] - prevY);
					}
					else
					{
						frameData[2 * currentAnim + 0][currentFrame][4] = (byte) (pos[2 * currentAnim][currentFrame][0] - pos[2 * currentAnim][currentFrame - 1][0]);		// offx
						frameData[2 * currentAnim + 0][currentFrame][5] = (byte) (pos[2 * currentAnim][currentFrame][1] - pos[2 * currentAnim][currentFrame - 1][1]);		// offy
					}
					
					// The mirror steps the other way in x and the same way in y: a step of (3,-1)
					// becomes (-3,-1).
					frameData[2 * currentAnim + 2][currentFrame][4] = (byte) (-frameData[2 * currentAnim + 0][currentFrame][4]);
					frameData[2 * currentAnim + 2][currentFrame][5] = frameData[2 * currentAnim + 0][currentFrame][5];		// offy
					
					
					
					// read parts
					partsCount = is.read();
					frameParts[currentAnim * 2 + 0][currentFrame] = new byte[partsCount][];
					frameParts[currentAnim * 2 + 2][currentFrame] = new byte[partsCount][];
					
					// Four bytes per part, read as one block.
					final byte [] bpartsData = new byte [ partsCount * 4 ];
					
					new DataInputStream(is).readFully(bpartsData);
					
					for (i = 0; i < partsCount; ++i)
					{
						frameParts[currentAnim * 2 + 0][currentFrame][i] = new byte[4];
						frameParts[currentAnim * 2 + 2][currentFrame][i] = new byte[4];
						
						frameParts[currentAnim * 2 + 0][currentFrame][i][0] = bpartsData[i * 4 + 0];	// entry index
						// Entry index and y carry over unchanged, while x and flip are mapped by
						// the switch below. The entry index indexes entries as a signed byte, so
						// it must lie between 0 and 127.
						frameParts[currentAnim * 2 + 2][currentFrame][i][0] = frameParts[currentAnim * 2 + 0][currentFrame][i][0];
						
						frameParts[currentAnim * 2 + 0][currentFrame][i][1] = bpartsData[i * 4 + 1];	// x
						
						frameParts[currentAnim * 2 + 0][currentFrame][i][2] = bpartsData[i * 4 + 2];	// y
						frameParts[currentAnim * 2 + 2][currentFrame][i][2] = frameParts[currentAnim * 2 + 0][currentFrame][i][2];
						
						frameParts[currentAnim * 2 + 0][currentFrame][i][3] = bpartsData[i * 4 + 3];	// flip
						
						
						// Flip codes pair up as 0 and 4, 1 and 7, 2 and 6, 3 and 5, each mapping
						// to the other. The mirror's x is minus the original x minus the entry's
						// byte 2 for even codes, or byte 3 for odd codes: x = 5 with byte 2 = 16
						// under code 0 gives x = -21 and code 4. Any other code leaves the
						// mirror's x and flip at 0.
						switch (frameParts[currentAnim * 2 + 0][currentFrame][i][3])
						{
							case 0:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 4;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][2] );	// x
								break;
							case 1:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 7;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][3] );	// x
								break;
							case 2:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 6;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][2] );	// x
								break;
							case 3:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] =5 ;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][3] );	// x
								break;
							case 4:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 0;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][2] );	// x
								break;
							case 5:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 3;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][3] );	// x
								break;
							case 6:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 2;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][2] );	// x
								break;
							case 7:
								frameParts[currentAnim * 2 + 2][currentFrame][i][3] = 1;
								frameParts[currentAnim * 2 + 2][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 0][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 2][currentFrame][i][0]][3] );	// x
								break;							

							default:
								break;
						}
					}
				}
				
				// The pass's second animation, read with the same frame layout; its frame count
				// can differ from the first, and pos2 holds its positions under index 2c+3.
				final byte[][][] pos2 = new byte[2 * animsCount][framesCount = (is.read() - 1)][2];
				
				// num of frames
				frameData[currentAnim * 2 + 3] = new byte[framesCount][];
				frameParts[currentAnim * 2 + 3] = new byte[framesCount][][];
				
				
				frameData[currentAnim * 2 + 1] = new byte[framesCount][];
				frameParts[currentAnim * 2 + 1] = new byte[framesCount][][];
				
				prevX=(byte)is.read();	//init x
				prevY=(byte)is.read();	//init y
				
				for (currentFrame = 0; currentFrame < framesCount; currentFrame++)
				{
					final byte [] bframeData = new byte [ 6 ];
					
					new DataInputStream(is).readFully(bframeData);
					
					frameData[currentAnim * 2 +3][currentFrame] = new byte[6];
					frameData[currentAnim * 2 +1][currentFrame] = new byte[6];
					
					frameData[currentAnim * 2 +3][currentFrame][0] = bframeData[0];
					frameData[currentAnim * 2 +3][currentFrame][1] = bframeData[1];
					frameData[currentAnim * 2 +1][currentFrame][1] = frameData[currentAnim * 2 + 3][currentFrame][1];
					
					frameData[currentAnim * 2 +3][currentFrame][2] = bframeData[2];
					frameData[currentAnim * 2 +1][currentFrame][2] = frameData[currentAnim * 2 + 3][currentFrame][2];
					
					frameData[currentAnim * 2 +3][currentFrame][3] = bframeData[3];
					frameData[currentAnim * 2 +1][currentFrame][3] = frameData[currentAnim * 2 + 3][currentFrame][3];

					// Same byte-0 mirroring as for the first animation, with slot 2c+1 as the
					// copy.
					frameData[currentAnim * 2 +1][currentFrame][0] = (byte)(-frameData[currentAnim * 2 + 3][currentFrame][0] + frameData[currentAnim * 2 + 1][currentFrame][2]);
					
					pos2[3 + 2 * currentAnim][currentFrame][0] = bframeData[4];
					pos2[3 + 2 * currentAnim][currentFrame][1] = bframeData[5];
					
					if (currentFrame == 0)
					{
						// offx, offy
						frameData[3 + 2 * currentAnim][currentFrame][4] = (byte) (pos2[3 + 2 * currentAnim][currentFrame][0] - prevX);
						frameData[3 + 2 * currentAnim][currentFrame][5] = (byte) (pos2[3 + 2 * currentAnim][currentFrame][1] - prevY);
					}
					else
					{
						frameData[3  +  2 * currentAnim][currentFrame][4] = (byte) (pos2[3  +  2 * currentAnim][currentFrame][0] - pos2[3  +  2 * currentAnim][currentFrame - 1][0]);		// offx
						frameData[3  +  2 * currentAnim][currentFrame][5] = (byte) (pos2[3  +  2 * currentAnim][currentFrame][1] - pos2[3  +  2 * currentAnim][currentFrame - 1][1]);		// offy
					}
					
					// 3 + 2c - 2 is slot 2c+1, the mirror of the second animation; for c = 2 that
					// is slot 5.
					frameData[3  +  2 * currentAnim - 2][currentFrame][4] = (byte) (-frameData[3  +  2 * currentAnim][currentFrame][4]);
					frameData[3  +  2 * currentAnim - 2][currentFrame][5] = frameData[3  +  2 * currentAnim][currentFrame][5];		// offy
					
					
					
					// read parts
					partsCount = is.read();
					frameParts[currentAnim * 2 + 3][currentFrame] = new byte[partsCount][];
					frameParts[currentAnim * 2 + 1][currentFrame] = new byte[partsCount][];
					
					final byte [] bpartsData = new byte [ partsCount * 4 ];
					
					new DataInputStream(is).readFully(bpartsData);
					
					for (i = 0; i < partsCount; ++i)
					{
						frameParts[currentAnim * 2 + 3][currentFrame][i] = new byte[4];
						frameParts[currentAnim * 2 + 1][currentFrame][i] = new byte[4];
						
						frameParts[currentAnim * 2 + 3][currentFrame][i][0] = bpartsData[i * 4 + 0];	// entry index
						frameParts[currentAnim * 2 + 1][currentFrame][i][0] = frameParts[currentAnim * 2 + 3][currentFrame][i][0];
						
						frameParts[currentAnim * 2 + 3][currentFrame][i][1] = bpartsData[i * 4 + 1];	// x
						
						frameParts[currentAnim * 2 + 3][currentFrame][i][2] = bpartsData[i * 4 + 2];	// y
						frameParts[currentAnim * 2 + 1][currentFrame][i][2] = frameParts[currentAnim * 2 + 3][currentFrame][i][2];
						
						frameParts[currentAnim * 2 + 3][currentFrame][i][3] = bpartsData[i * 4 + 3];	// flip
						
						
						// Same flip pairing and x mapping as the first switch, written into slot
						// 2c+1.
						switch (frameParts[currentAnim * 2 + 3][currentFrame][i][3])
						{
							case 0:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 4;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][2] );	// x
								break;
							case 1:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 7;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][3] );	// x
								break;
							case 2:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 6;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][2] );	// x
								break;
							case 3:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] =5 ;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][3] );	// x
								break;
							case 4:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 0;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][2] );	// x
								break;
							case 5:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 3;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][3] );	// x
								break;
							case 6:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 2;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][2] );	// x
								break;
							case 7:
								frameParts[currentAnim * 2 + 1][currentFrame][i][3] = 1;
								frameParts[currentAnim * 2 + 1][currentFrame][i][1] = (byte)(-frameParts[currentAnim * 2 + 3][currentFrame][i][1] - entries[frameParts[currentAnim * 2 + 1][currentFrame][i][0]][3] );	// x
								break;							

							default:
								break;
						}
					}
				}
				
			}
	        
		}
		catch (IOException e) 	{
			// An EOFException from readFully ends up here, leaving later slots null.
			e.printStackTrace();
		} 
	}
	
	
}
