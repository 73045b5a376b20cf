package com.welrevio.pianocatsfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Random;

public class CatKey {
	public boolean isBlackKey;
	public boolean isAnimating;
	public boolean directionBackward;
	public int sound;
	int currentAction;
	int currentFidget;
	public int currentFrame;	
	int auxCurrentFrame;	//used for fidget fetures
	boolean auxDirectionBackward;
	int auxCountdown;
	int soundIndex, soundCount;
	Random randomGenerator;
	
	public CatKey(){
		isAnimating = false;
		directionBackward = auxDirectionBackward = false;
		position = new PointF();
		actions = new ArrayList<ArrayList<Bitmap>>();
		currentFrame = 0;
		randomGenerator = new Random();
		fidgets = new ArrayList<ArrayList<Bitmap>>();
		// Fidget wait is 150 to 420 draw calls. For example, nextInt gives 0 → 5*30 = 150, and 9 →
		// 14*30 = 420.
		auxCountdown = (randomGenerator.nextInt(10)+5)*30;
	}
	public PointF position;
	public ArrayList<ArrayList<Bitmap>> actions;
	public ArrayList<ArrayList<Bitmap>> fidgets;	
	int fidgetPauseCountdown;
	public void draw(Canvas c){
        Paint paint = new Paint();
        paint.setFlags(Paint.DITHER_FLAG); 
        paint.setFilterBitmap(true);
        //if playing cat is no auxiliary
        if (isAnimating && (auxCurrentFrame==0)){
	        ArrayList<Bitmap> chosenAction = actions.get(currentAction);
	        Bitmap frame;
	        // Frame 0 of every action is the shared rest pose, actions[0][0]. Actions and action 0
	        // must be non-empty.
	        if (currentFrame==0)
	        	frame = actions.get(0).get(0);
	        else
	        	frame = chosenAction.get(currentFrame);
			c.drawBitmap(frame, position.x-frame.getWidth()/2.0f, position.y-frame.getHeight()/2.0f, paint);
			if(!directionBackward){
				// Plays forward, then back, drawing the last frame once. For example, with size 4
				// the frames run 0,1,2,3,2,1,0.
				if (currentFrame==chosenAction.size()-1){
					directionBackward = true;
					currentFrame--;
				}else{
					currentFrame++;
				}
			}else{
				if (currentFrame==0){
					directionBackward = false; //back to start
					isAnimating = false;
					//reborn with a new playing cat
					currentAction = randomGenerator.nextInt(actions.size());
				}else{
					currentFrame--;
				}
			}
		}else{
			//controle fidgets		
			//check if fidgets countdown is zero
			if (auxCountdown==0){
		        ArrayList<Bitmap> fidgetAction = fidgets.get(currentFidget);
				Bitmap frame;
				if (auxCurrentFrame==0)
					frame = actions.get(0).get(0);
				else
					frame = fidgetAction.get(auxCurrentFrame);
				c.drawBitmap(frame, position.x-frame.getWidth()/2.0f, position.y-frame.getHeight()/2.0f, paint);
				// A hold lasts only while idle. A play cancels it at once.
				if (fidgetPauseCountdown != 0 && !isAnimating){
					fidgetPauseCountdown--;
				}else{
					fidgetPauseCountdown = 0;
					if(!auxDirectionBackward){
						//after an animation, immediately rewind fidget to beginning.
						if (isAnimating){
							auxDirectionBackward = true;
							if (auxCurrentFrame>0)
								auxCurrentFrame--;
						}else if (auxCurrentFrame==fidgetAction.size()-1){
							auxDirectionBackward = true;
							//hold non-blink fidgets on their last frame for a moment
							if (currentFidget!=0)
								fidgetPauseCountdown = randomGenerator.nextInt(20);
						}else
							auxCurrentFrame++;						
					}else{
						//if auxiliary frame is zero, reset fidget sequence
						if (auxCurrentFrame<=0){
							auxCurrentFrame = 0;
							auxDirectionBackward = false;
							//occasionally pick a random fidget
							if (randomGenerator.nextInt(5)==1){
								currentFidget = randomGenerator.nextInt(fidgets.size());
							}else{
								//if no, return to eye blink fidget
								currentFidget = 0;
							}
							auxCountdown = (randomGenerator.nextInt(10)+5)*30;
						}else{
							auxCurrentFrame--;
							if (isAnimating){
								// A second decrement while a play is pending rewinds the fidget
								// twice as fast.
								auxCurrentFrame--;
								//if auxiliary frame is zero, reset fidget sequence
								if (auxCurrentFrame<=0){
									auxCurrentFrame = 0;
									auxDirectionBackward = false;
									//occasionally pick a random fidget
									if (randomGenerator.nextInt(5)==1){
										currentFidget = randomGenerator.nextInt(fidgets.size());
									}else{
										//if no, return to eye blink fidget
										currentFidget = 0;
									}
									auxCountdown = (randomGenerator.nextInt(10)+5)*30;
								}
							}
						}
					}
				}
			}else{
				//wait frame
				auxCountdown--;
		        ArrayList<Bitmap> chosenAction = actions.get(currentAction);
				Bitmap frame; 
				if (currentFrame==0)
					frame = actions.get(0).get(0);
				else
					frame = chosenAction.get(currentFrame);
				c.drawBitmap(frame, position.x-frame.getWidth()/2.0f, position.y-frame.getHeight()/2.0f, paint);
			}
		}
	}
}
