/*
 * Draws a resizable framed box from eight images under box/<boxNo>/: 0 to 3 are corners, 4 and 5
 * the top and bottom edges, 6 and 7 the left and right edges. The interior is filled with the
 * colour of image 3's top-left pixel. Edges are tiled with a one-pixel overlap inside clips so
 * they stop short of the corners. Corners are drawn last, over the edge ends, and their right and
 * bottom offsets use image 0's height.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class Box extends RECT {
	Bitmap[] img;
	public Box(int boxNo, int x1, int y1, int w1, int h1)
	{
		img = new Bitmap[8];
		x = x1;
		y = y1;
		w = w1;
		h = h1;
		for(int i=0; i<8; i++)
		  img[i] = Gcanvas.loadPng("box/"+boxNo+"/"+i);
	}
	
	public void draw(Gcanvas gl)
	{
		gl.setColor(gl.getPixelColor(img[3], 0, 0));
		gl.fillRect(x+img[0].getWidth()-1, y+img[0].getHeight()-1, w-(img[0].getWidth()<<1)+2, h-(img[0].getHeight()<<1)+2);
		gl.setClip(x+img[0].getWidth()-1, y, w-(img[0].getWidth()<<1)+2, h);
		// Steps one pixel less than the tile width so neighbouring tiles overlap and leave no
		// seams.
		for(int i=(x+img[0].getWidth()-1); i<=(x+w-img[0].getWidth()+2); i+=(img[5].getWidth()-1))
		{
			gl.drawImage(img[4], i, y);
			gl.drawImage(img[5], i, y+h-img[0].getHeight());
		}
		
		gl.setClip(x, y+img[0].getHeight()-1, w, h-(img[0].getHeight()<<1)+2);
		for(int i=(y+img[0].getHeight()-1); i<(y+h-img[0].getHeight()+2); i+=(img[6].getHeight()-1))
		{
			gl.drawImage(img[6], x, i);
			gl.drawImage(img[7], (x+w-img[0].getHeight()), i);
		}
		gl.resetClip();
		
		gl.drawImage(img[0], x, y);
		gl.drawImage(img[1], x+w-img[0].getHeight(), y);
		gl.drawImage(img[2], x, y+h-img[0].getHeight());
		gl.drawImage(img[3], x+w-img[0].getHeight(), y+h-img[0].getHeight());
	}
}
