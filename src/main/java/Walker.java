import java.util.Random;

import javax.microedition.lcdui.Graphics;

/* walking items
 *
 * kind selects the row of frameTable and the starting value;
 * kinds 0, 1 and 3 walk, the others fly;
 * kinds below 4 are drawn from the first item sheet, the others from the second
 */
public final class Walker {
	public int posX, posY; //object location
	public int remaining; //distance until the end of the walk
	public int value; //value of the item, grows while kind 4 moves
	public int kind; //(see above)
	public int phase; //index of object state:
			    //0-walking, 1-first impact, 2-the rest of the explosion
	public int direction; //movement direction: 1 up, -1 down, 2 right, -2 left
	public boolean flying; //if true, doubles the speed when competing for a path
	public int speed; //distance moved per step
	public int[][] boxSizes = { //collision box sizes {x, y}; only the first is used here
	  {4, 4}, {4, 4}, {5, 5}, {8, 8}, {8, 8}, {8, 8}, {10, 10}, {4, 4} };
	public int spriteId; //sprite index taken from frameTable, indexes frameCounts
	public int frame; //index of current animation frame in sprite
	public static int[] frameCounts = {4, 4, 4, 4, 4, 4, 2, 4, 4, 3, 3, 4, 4, 4, 4, 4, 3, 3}; //how many in each sprite
	public int[] startValues = {50, 30, 50, 110, 100, 50, 20}; //starting values for each kind
	public byte[] speeds = { 8, 12, 4, 8, 4, 12, 4, 6, 6, 6, 6, 6, 6 };
	public static int[][] frameTable = //per kind: two walking sprites and the explosion sprite
	  { {0, 1, 9},
	    {2, 3, 9},
	    {4, 5, 6},
	    {7, 8, 10},
	    {11, 12, 16},
	    {13, 14, 16},
	    {15, 15, 17} };

	/* creates a new walking item at the indicated location
	 *
	 * parameters:
	 *   X is X coordinate
	 *   Y is Y coordinate
	 *   kind is item type
	 *   direction is dir value for the starting direction
	 *
	 * returns:
	 *   a new Walker object with freshly initialized data members
	 */
	public Walker(int X, int Y, int kind, int direction) {
		//Walker, constructor
		//initial values:
		super();
		this.direction = direction;
		posX = X;
		posY = Y;
		this.kind = kind;
		// Every item starts with 70 to travel; at speed 2 that is 35 moves before isAlive() turns
		// false.
		remaining = 70;
		// kind must be 0 to 6 to index startValues and frameTable.
		value = startValues[kind];
		if(kind != 0 && kind != 1 && kind != 3) {
			//calculating flying
			flying = true;
		} else flying = false;
	}

	/*
	 * generates coordinates that are probable next positions of item
	 * based on the current direction and speed.  Three points are calculated
	 * along the leading side of the item's bounding box.
	 */
	public final int[][] getCorners() {
		//getCorners:
		//searching for corners
		//1st element of array is corner, 2nd -- coordinates
		int corners[][] = new int[3][2];
		switch(direction) {
		//direction logic:
		case -1:
	    //looking down
	    for(int i = 0; i <= 2; i++)
	      corners[i][1] = posY + speed + boxSizes[0][1];
			// Up and down probes use a full box width on each side of posX.
			corners[0][0] = posX - boxSizes[0][0];
			corners[1][0] = posX;
			corners[2][0] = posX + boxSizes[0][0];
			break;
		case 1:
	    //looking up
			for(int i = 0; i <= 2; i++) corners[i][1] = posY - boxSizes[0][1] - speed;
			corners[0][0] = posX - boxSizes[0][0];
			corners[1][0] = posX;
			corners[2][0] = posX + boxSizes[0][0];
			break;
		case 2:
	    //looking right
	    for(int i = 0; i <= 2; i++) corners[i][0] = posX + (boxSizes[0][0] / 2) + speed;
			// Right and left probes use half the box width, with y at posY, posY minus one box and
			// posY minus one and a half boxes; a 4x4 box at speed 2 moving right probes x = posX +
			// 4 and y = posY - 6, posY, posY - 4.
			corners[0][1] = posY - ((boxSizes[0][1] * 3) / 2);
			corners[2][1] = posY - boxSizes[0][1];
			corners[1][1] = posY;
			break;
		case -2:
	    //looking left
	    for(int i = 0; i <= 2; i++) corners[i][0] = posX - (boxSizes[0][0] / 2) - speed;
			corners[0][1] = posY - ((boxSizes[0][1] * 3) / 2);
			corners[2][1] = posY - boxSizes[0][1];
			corners[1][1] = posY;
			break;
		}
		//retrieved points:
		return corners;
	}

	public final void draw(Graphics g, SpriteLayer lvl) {
		//draw:
		//calculate and draw coordinates:
		//calculating onscreen coordinates
		int x = posX - SpriteLayer.offsetX;
		int y = posY - SpriteLayer.offsetY;
		// Each draw advances the animation by one frame.
		animate();

		if(kind < 4) {
			//drawing
			MainCanvas.itemSheet1.draw(spriteId, frame, x, y, g);
		} else {
			//drawing
			MainCanvas.itemSheet2.draw(spriteId - 11, frame, x, y, g);
		}
	}

	public final boolean isAlive() {
		////isAlive:
		//	returns the status of the Walker object
		if(remaining <= 0) return false;
		return true;
	}

	public final int getValue() {
		//getValue:
		//	returns the item's value while it is walking, else 0
		if (phase == 0) {
		  return value;
		}
		return 0;
	}

	public final void move() {
		//move:
		//direction logic:
		switch(direction) {
				case -1:
					//looking down
					posY += speed;
					break;
				case 1:
					//looking up
					posY -= speed;
					break;
				case 2:
					//looking right
					posX += speed;
					break;
				case -2:
					//looking left
					posX -= speed;
					break;
			}
			//calculating "remaining" attribute:
			remaining -= speed;
			//calculating value for kind 4
			if(kind == 4) value += speed;
	}

	public final void turn(int location) {
		//turn:
		//direction logic:
		switch(location){
			//turn cases:
			case 0:
				//do a u-turn
				direction *= -1;
				break;
			// Right turns cycle down, left, up, right, down; any other location leaves direction
			// unchanged.
			case 1:
				//turn right
				if(direction == -1) direction = -2;
				else if(direction == -2) direction = 1;
				else if(direction == 1) direction = 2;
				else if(direction == 2) direction = -1;
				break;
		}
	}

	public final int chooseDirection(boolean leftCorner, boolean rightCorner,
	                                 boolean upCorner, boolean downCorner) {
		//chooseDirection:
		//	stochastically creates a new direction for item
		//	based on the blocked sides and current item direction;
		//	will return new direction;
		boolean corners[] = {leftCorner, rightCorner, upCorner, downCorner};
		//direction logic (the way back is blocked):
		switch(direction) {
			// The side the item came from is marked blocked, so it does not turn straight back;
			// corner order is left, right, up, down.
			case -1:
	    	corners[2] = true;
	    	break;
			case 1:
	    	corners[3] = true;
	    	break;
			case 2:
	    	corners[0] = true;
	    	break;
			case -2:
	    	corners[1] = true;
	    	break;
		}
		//simple, tweakable "decision" loop:
		int newDir;
		Random rand = new Random();
		do {
			//choose a new direction until it is not blocked (any, once every side is)
	    newDir = Math.abs(rand.nextInt()) % 4;
		} while(corners[newDir] && !(corners[0] && corners[1] && corners[2] && corners[3]));
		//direction logic:
		switch(newDir){
			case 3:
				//new direction = down
				direction = -1;
				break;
			case 0:
				//new direction = left
				direction = -2;
				break;
			case 1:
				//new direction = right
				direction = 2;
				break;
			case 2:
				//new direction = up
				direction = 1;
				break;
		}
		//return new direction
		return direction;
	}

	public final int resolveContest(Walker second) {
		//resolveContest:
		//	called when two/more objects are competing for the same spot;
		//	the faster object (flying counts double) keeps its direction;
		//default:
		int contest = 0;
		int mySpeed = 0, yourSpeed = 0;
		//speed logic:
		if(flying) mySpeed = this.speed * 2;
		else mySpeed = this.speed;
		if(second.flying) yourSpeed = second.speed * 2;
		else yourSpeed = second.speed;
		// On a tie both items pick new directions and the second item's new direction is returned.
		if(mySpeed == yourSpeed){
			//equal speed:
			chooseDirection(false, false, false, false);
			contest = second.chooseDirection(false, false, false, false);
		} else {
			//constest logic:
			if(mySpeed > yourSpeed)
				contest = second.chooseDirection(false, false, false, false);
			// The slower item turns while the other keeps its course; a flying item at speed 2
			// counts as 4 and beats a walker at speed 3.
			if(mySpeed < yourSpeed){
				this.chooseDirection(false, false, false, false);
				contest = second.direction;
			}
		}
		return contest;
	}

	public final Enemy applyEffect(Enemy victim) {
		//applyEffect:
		//	the victim is affected depending on the item kind
		switch (this.kind) {
			case 3:
				// Integer halving rounds down, so a step of 5 becomes 2.
				victim.stepSize = victim.stepSize / 2;
				victim.slowed = true;
				victim.cooldown = 21;
				break;
			case 6:
				victim.slowed = true;
				victim.cooldown = 14;
				break;
		}
		// The same object that was passed in is returned; kinds other than 3 and 6 leave it
		// unchanged.
		return victim;
	}

	public final void animate() {
		//animate:
		//	cycles thru object's sprite frames
		//phase logic:
		switch(phase) {
			case 0: {
        //walking
        //animating objects:
        int whichGraphic = 0;
        if (direction < 0) whichGraphic = -1 * direction;
        // Maps direction to a walking sprite column: down gives 0, while up, left and right all
        // give 1.
        if (--whichGraphic < 0) whichGraphic *= -1;
        //'fixing' graphics id for pairings
        if (whichGraphic == 2) whichGraphic = 0;
        spriteId = frameTable[kind][whichGraphic];
        frame++;
        //'circularizes' frame index:
        frame %= frameCounts[spriteId];
        break;
      }
	  case 1:
      //first impact explosion
      spriteId = frameTable[kind][2];
	    frame++;
      frame %= frameCounts[spriteId];
      // Impact lasts until the frame index wraps back to 1, then the rest of the explosion plays
      // in phase 2.
      if(frame == 1) phase = 2;
      // Zero speed stops move() from advancing the item or shortening remaining while it explodes.
      speed = 0;
      break;
		case 2:
      //rest of explosion
      spriteId = frameTable[kind][2];
	    frame++;
      frame %= frameCounts[spriteId];
      break;
	  }
	}
}
