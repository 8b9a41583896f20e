/*
 * A fighting character built on Sprite. read loads its tuning values and animation tables from
 * tagged records. update steps it one tick: it faces the target, slides during knockback, and when
 * idle picks an AI move by chance and distance. It also spawns a projectile when a frame listed in
 * moveTable is reached. playAnimation swaps animation data, mirroring it for left facing, and a
 * call with -1 starts a hit reaction instead; damageFrom scores another monster's hit point, and
 * paint draws a shadow and the hit flicker.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Sprite
{
	public int attackChance;
	public int specialChance;
	public int health = 100;
	/**
	 * -1 means no shot limit, since throwProjectile only counts down values above zero and update
	 * keeps throwing while this is not zero.
	 */
	public byte shotsLeft = -1;
	/**
	 * Set to 10 by a hit; paint counts it down and skips drawing on even values, so the monster
	 * blinks.
	 */
	public int flashTimer = -1;
	/**
	 * Row of projectileGroups to draw shots from; negative means this monster never throws.
	 */
	public short projectileGroup = -1;
	public static Sprite[][] projectileGroups;
	public byte[] moveTable;
	public int offsetX;
	public int offsetY;
	public int currentAnim = -1;
	public int chaseCooldown = 2000;
	/**
	 * Minimum time since lastAttackTick before another attack roll, in GameScreen.nowMs units;
	 * read as a byte times 100.
	 */
	public int specialCooldown = 2000;
	public int sightRange = 80;
	public int closeRange = 20;
	public int lastSpawnTick;
	public int lastAttackTick;
	public Monster target;
	public Sprite projectile;
	/**
	 * Eleven slots indexed by the animation numbers passed to playAnimation.
	 */
	public short[][] animations;
	private boolean animationUnmirrored;
	/**
	 * Idle ticks left before the AI may choose again.
	 */
	public int thinkDelay;
	public int knockbackTimer = -1;
	public int knockbackLength = 15;
	public int restFrame = 6;
	public int savedFrame;
	
	public Monster()
	{
		this.animations = new short[11][];
		this.attackChance = 20;
		this.specialChance = 70;
		this.animationUnmirrored = true;
	}
	
	public void read(final DataInputStream dataInputStream) throws IOException
	{
		// A short record count, then per record a type byte and its payload.
		int count = dataInputStream.readShort();
		while (--count >= 0) {
			final byte type = dataInputStream.readByte();
			switch (type) {
			case 0: {
				this.lives = dataInputStream.readByte();
				continue;
			}
			case 1: {
				this.shotsLeft = dataInputStream.readByte();
				continue;
			}
			case 7: {
				this.attackChance = dataInputStream.readByte();
				continue;
			}
			case 9: {
				this.specialChance = dataInputStream.readByte();
				continue;
			}
			case 8: {
				this.projectileGroup = dataInputStream.readShort();
				continue;
			}
			case 15: {
				this.hitSpark = dataInputStream.readByte();
				continue;
			}
			case 18: {
				this.moveTable = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(this.moveTable);
				continue;
			}
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 32:
			{
				// Five header shorts come before the frame bytes read below.
				final short[] array = new short[5 + dataInputStream.readShort()];
				array[3] = 1;
				array[4] = 16;
				array[0] = -1;
				array[1] = -1;
				for (int i = 5; i < array.length; ++i) {
					array[i] = dataInputStream.readByte();
				}
				// Types 19 to 23 fill slots 0 to 4, 25 to 29 fill slots 5 to 9, and 32 fills slot
				// 10; for example type 27 lands in slot 7.
				if (type < 24) {
					this.animations[type - 19] = array;
				} else if (type < 30) {
					this.animations[type - 20] = array;
				} else {
					this.animations[type - 22] = array;
				}
				continue;
			}
			case 13: {
				// A byte of 20 gives 2000, the default.
				this.chaseCooldown = dataInputStream.readByte() * 100;
				continue;
			}
			case 14: {
				this.specialCooldown = dataInputStream.readByte() * 100;
				continue;
			}
			case 6: {
				this.sightRange = dataInputStream.readShort();
				continue;
			}
			case 5: {
				this.closeRange = dataInputStream.readShort();
				continue;
			}
			case 30: {
				this.restFrame = dataInputStream.readByte();
				continue;
			}
			case 31: {
				this.knockbackLength = dataInputStream.readByte();
				continue;
			}
			}
		}
		// The Sprite's own data follows the monster records in the stream, so it is read last.
		super.read(dataInputStream);
	}
	
	public Sprite throwProjectile(final int direction) {
		// Takes a currently hidden sprite from the group; when all are in use nothing is fired, no
		// sound plays and no shot is counted.
		final Sprite sprite = Sprite.findHidden(Monster.projectileGroups[this.projectileGroup]);
		if (sprite == null) {
			return null;
		}
		GameScreen.midlet.playSound(4);
		sprite.resetState();
		sprite.posX = this.posX + this.offsetX;
		if (this.forcedDirection == Sprite.DIR_RIGHT) {
			sprite.velX = sprite.speedLimit;
		} else if (this.forcedDirection == Sprite.DIR_LEFT) {
			sprite.velX = -sprite.speedLimit;
		}
		sprite.posY = this.posY + this.offsetY;
		sprite.velY = 0;
		sprite.setVisible(true);
		sprite.owner = this;
		sprite.tickCount = 0;
		sprite.restart(1);
		sprite.play();
		this.lastSpawnTick = GameScreen.nowMs;
		if (this.shotsLeft > 0) {
			--this.shotsLeft;
		}
		return this.projectile = sprite;
	}
	
	public boolean canAct() {
		return this.lives != 0;
	}
	
	public void update() {
		if (!this.active) {
			return;
		}
		// Snapshots used below to spot a frame or facing change.
		final int lastFrame = this.frameIndex;
		final int lastDirection = this.forcedDirection;
		final int dx = this.posX - this.target.posX;
		if (GameScreen.player == this) {
			this.forcedDirection = ((dx > 0) ? Sprite.DIR_LEFT : Sprite.DIR_RIGHT);
		}
		else {
			this.forcedDirection = ((dx > 0) ? Sprite.DIR_LEFT : Sprite.DIR_RIGHT);
		}
		this.advanceAnimation(this.animationData);
		// During knockback the monster slides away from the way it faces, 2 px while the timer is
		// above half of knockbackLength and 1 px after that. With 15 that is 2 px for timer values
		// 14 to 8 and 1 px for 7 to 0. The rest frame is held and the saved frame comes back on
		// the last tick.
		if (--this.knockbackTimer >= 0) {
			if (this.frameIndex != this.restFrame) {
				this.savedFrame = this.frameIndex;
			}
			int step = 1;
			if (this.knockbackTimer > this.knockbackLength / 2) {
				step = 2;
			}
			if (this.forcedDirection == Sprite.DIR_RIGHT) {
				this.posX -= step;
			}
			else {
				this.posX += step;
			}
			if (this.knockbackTimer == 0) {
				this.frameIndex = this.savedFrame;
			}
			else {
				this.frameIndex = this.restFrame;
			}
		}
		super.update();
		// The AI runs only after the current animation has finished and knockback is over.
		if (!Sprite.hasAnimation(this.animationData) && this.knockbackTimer < 0) {
			if (GameScreen.player != this && GameScreen.player.visible) {
				final int distance = Math.abs(dx);
				if (this.thinkDelay-- <= 0 && distance < this.sightRange) {
					// The player is playing animation 2, 3, 9 or 10, the same slots this code uses
					// for attacks; with the specialChance roll the monster answers with slot 4
					// when it has one and is within 40 px, otherwise slot 1.
					if (GameScreen.player.currentAnim == 3 || GameScreen.player.currentAnim == 2 || GameScreen.player.currentAnim == 9 || GameScreen.player.currentAnim == 10) {
						if (Math.abs(Sprite.random.nextInt() % 100) < this.specialChance) {
							if (this.animations[4] != null && distance < 40) {
								this.playAnimation(4);
							}
							else {
								this.playAnimation(1);
							}
						}
						else {
							this.reactToDistance(distance);
						}
					}
					else if (GameScreen.nowMs - this.lastAttackTick > this.specialCooldown && Math.abs(Sprite.random.nextInt() % 100) < this.attackChance) {
						if (distance < this.closeRange) {
							this.lastAttackTick = GameScreen.nowMs;
							// Picks slot 2 or 3, or also 9 when that slot is loaded; the roll is
							// made absolute so the modulo never goes negative.
							switch (Math.abs(Sprite.random.nextInt() % ((this.animations[9] == null) ? 2 : 3))) {
							case 0: {
								this.playAnimation(2);
								break;
							}
							case 1: {
								this.playAnimation(3);
								break;
							}
							case 2: {
								this.playAnimation(9);
								break;
							}
							}
						}
						else {
							this.playAnimation(0);
						}
					}
					else if (distance >= 30 || GameScreen.nowMs - this.lastAttackTick >= this.specialCooldown >> 1 || Math.abs(Sprite.random.nextInt() % 100) >= this.specialChance) {
						this.reactToDistance(distance);
					}
					else {
						this.playAnimation(1);
					}
				}
			}
			// While idle the monster is held on its ground line and stopped.
			this.posY = this.startY;
			this.velX = 0;
		}
		// Offsets are recalculated only when the frame or facing changes, so a matching frame
		// spawns its projectile once.
		if (this.frameIndex != lastFrame || this.forcedDirection != lastDirection) {
			this.offsetX = 0;
			this.offsetY = 0;
			if (this.moveTable != null) {
				// entries are triples: frame, x offset, y offset
				for (int i = 0; i < this.moveTable.length; i += 3) {
					if (this.moveTable[i] == this.frameIndex) {
						this.offsetX = this.moveTable[i + 1];
						this.offsetY = this.moveTable[i + 2];
                        if(this.forcedDirection == Sprite.DIR_LEFT)
                            this.offsetX = -this.offsetX;
						if (this.projectileGroup >= 0 && this.shotsLeft != 0) {
							this.throwProjectile(this.forcedDirection);
						}
						break;
					}
				}
			}
		}
		// Once the animation ends currentAnim clears, letting playAnimation start a new one; slot
		// 5 also stops the sprite.
		if (this.currentAnim >= 0 && !Sprite.hasAnimation(this.animationData)) {
			if (this.currentAnim == 5) {
				this.stop();
			}
			this.currentAnim = -1;
		}
	}
	
	private void reactToDistance(final int distance) {
		// Within 15 px it plays slot 1, otherwise it waits 10 ticks before choosing again.
		if (distance < 15) {
			this.playAnimation(1);
		}
		else {
			this.thinkDelay = 10;
		}
	}
	
	public void playAnimation(final int currentAnim) {
		// -1 signals a hit: flash and knockback start unless a knockback is already running.
		if (currentAnim == -1) {
			if (this.knockbackTimer < 0) {
				this.flashTimer = 10;
				this.knockbackTimer = this.knockbackLength;
				if (GameScreen.player == this) {
					GameScreen.midlet.playSound(3);
				}
				else {
					GameScreen.midlet.playSound(9);
				}
			}
			return;
		}
		if (this.animations[currentAnim] == null) {
			return;
		}
		// A new animation starts only when none is playing and there is no knockback, but slot 5
		// always takes over.
		if ((this.currentAnim < 0 && this.knockbackTimer < 0) || currentAnim == 5) {
			// animationUnmirrored is false while the current data is mirrored for facing left; it is
			// mirrored back before being replaced.
			if (!this.animationUnmirrored) {
				Sprite.mirrorAnimation(this.animationData);
			}
			this.setAnimationData(this.animations[currentAnim]);
			if (this.forcedDirection == Sprite.DIR_LEFT) {
				Sprite.mirrorAnimation(this.animationData);
				this.animationUnmirrored = false;
			}
			else {
				this.animationUnmirrored = true;
			}
			this.currentAnim = currentAnim;
			if (GameScreen.player == this && (currentAnim == 6 || currentAnim == 2 || currentAnim == 7)) {
				GameScreen.midlet.playSound(7);
			}
			if (currentAnim == 5) {
				GameScreen.midlet.playSound((GameScreen.player == this) ? 5 : 6);
			}
		}
		else {
			return;
		}
	}
	
	public int damageFrom(final Monster monster) {
		// No damage while knocked back or playing slot 5.
		if (this.knockbackTimer < 0 && this.currentAnim != 5) {
			// Zero offsets, as after a frame that matches no moveTable entry, mean no hit this
			// frame.
			if (monster.offsetX == 0 && monster.offsetY == 0) {
				return 0;
			}
			int hitX = monster.posX + monster.offsetX;
			// When the attacker faces right, the first test point is shifted 10 px left.
			if (monster.forcedDirection == Sprite.DIR_RIGHT) {
				hitX -= 10;
			}
			if (!this.intersectsRect(hitX, monster.posY + monster.offsetY, 10)) {
				return 0;
			}
			int dealt = 0;
			if (this.intersectsRect(monster.posX + monster.offsetX, monster.posY + monster.offsetY, 10)) {
				// A hit at the exact point deals the full damage and a near hit deals half. With
				// animation 4 that is quartered, so a damage of 20 gives 5 or 2.
				dealt = monster.damage;
			}
			else {
				dealt = monster.damage >> 1;
			}
			if (this.currentAnim == 4) {
				dealt >>= 2;
			}
			return dealt;
		}
		else {
			return 0;
		}
	}
	
	public boolean paint(final int x, final int y) {
		if (!this.active || !super.visible) {
			return false;
		}
		// Starting from 10 the predecrement gives 9 down to 0, and the even values 8, 6, 4, 2 and
		// 0 skip drawing.
		if (this.flashTimer > 0 && --this.flashTimer % 2 == 0) {
			return false;
		}
		// The shadow sits 2 px behind the facing direction.
		int shadowX = this.posX + x;
		if (this.forcedDirection == Sprite.DIR_RIGHT) {
			shadowX -= 2;
		}
		else {
			shadowX += 2;
		}
		GMIDlet.graphics.setColor(2236945);
		// The shadow shrinks as the sprite rises above startY; 8 px up gives 16 by 6, and it never
		// goes below 9 by 3.
		int shadowWidth = 24 - (this.startY - this.posY);
		int shadowHeight = 8 - (this.startY - this.posY) / 4;
		if (shadowWidth < 9) {
			shadowWidth = 9;
		}
		if (shadowHeight < 3) {
			shadowHeight = 3;
		}
		GMIDlet.graphics.fillArc(shadowX - shadowWidth / 2, y + this.startY + 18 - shadowHeight / 2, shadowWidth, shadowHeight, 0, 360);
		return super.paint(x, y);
	}
}
