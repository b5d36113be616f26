/*
 * Runs and draws the game inside one custom View. Each onDraw measures elapsed time, lets update
 * advance the GameEngine in fixed 1/120 s steps, then draws the home, game, results or pause
 * screen on a 400x840 virtual canvas that is scaled and centred to fit. Touches are mapped back
 * into those virtual units and handled according to the current screen. update watches engine
 * state changes across steps and turns them into particles, tones, haptics, accessibility
 * announcements, saved best scores and stats entries. suspend and wake stop and restart the frame
 * loop, because onDraw only schedules the next frame while awake.
 */
package com.selroro.game;

import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static android.graphics.Color.rgb;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class GameView extends View{
    private final MainActivity activity;
    private final String versionLabel;
    private static final int BG=rgb(11,16,20),PANEL=rgb(17,23,28),MUTED=rgb(139,155,167),WHITE=rgb(242,246,237),LIME=rgb(127,211,106),BLUE=rgb(101,221,255),CORAL=rgb(255,127,118);
    /**
     * Every drawing helper shares this Paint and RectF; color() resets colour (full alpha from
     * rgb), fill style, shader and stroke width before each use.
     */
    private final GameEngine engine=new GameEngine();private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);private final RectF rect=new RectF();private final Random particleRandom=new Random();private final SharedPreferences prefs; private final ArrayList<Particle> particles=new ArrayList<>();
    /**
     * acc holds real time not yet used by engine steps. visualTime is total animated seconds and
     * drives pulses and banner deadlines. scale, ox and oy are saved by onDraw so onTouchEvent can
     * undo the mapping. A lastFrame of 0 makes the next frame's dt 0.
     */
    private ToneGenerator tone;private boolean sound,home=true,paused=false,daily=false;private String day="";private long lastFrame=0;private double acc=0,visualTime=0,deathTime=0,blastAnnounceUntil=0,levelAnnounceUntil=0;private int best=0,achievedLevel=0;private float scale=1,ox=0,oy=0,flash=0;private boolean newBest=false;
    private final GameMusic music;private boolean musicEnabled;
    private boolean awake=true;
    /**
     * chargePointer is the id of the finger holding a charge, or -1 when none is; lastChargeTier
     * lets update tick once for each change of charge tier.
     */
    private int chargePointer=-1,lastChargeTier=1;
    // Identity revision last seen; a different stored value resets the view in wake().
    private long identityRevision=0;
    // While set, touches are ignored and music stays off.
    boolean externalBlocked=false;

    /**
     * If the ToneGenerator constructor throws, tone stays null and beep stays silent.
     * engine.reset(1) gives the home screen a fixed engine state.
     */
    public GameView(MainActivity activity){super(activity);this.activity=activity;versionLabel="v"+AppVersion.name(activity);prefs=activity.getSharedPreferences("tiny-gap",Context.MODE_PRIVATE);music=new GameMusic(activity);musicEnabled=prefs.getBoolean("music",true);sound=prefs.getBoolean("sound",true);identityRevision=prefs.getLong("identity_revision",0);try{tone=new ToneGenerator(AudioManager.STREAM_MUSIC,40);}catch(RuntimeException ignored){}setFocusable(true);setContentDescription("Tiny Gap. Tap Play, then tap to launch through the moving gap.");engine.reset(1);}

    /**
     * The date is formatted in UTC, so every device shares the same daily key and seed at the same
     * moment.
     */
    private String today(){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.format(new Date());}
    /**
     * Daily scores are stored under "daily-" plus the UTC day, so each day has its own best;
     * endless runs use "best".
     */
    private String key(){return daily?"daily-"+day:"best";}
    /**
     * A daily best comes only from that day's key, while an endless best is the higher of the
     * saved value and the ledger best. Daily runs seed the engine from the day string's hash plus
     * a constant, so everyone gets the same run that day. Resetting lastFrame keeps time spent on
     * other screens from becoming engine steps.
     */
    private void start(boolean dailyMode){cancelHold();daily=dailyMode;day=today();home=false;paused=false;particles.clear();best=daily?prefs.getInt(key(),0):Math.max(prefs.getInt(key(),0),StatsService.get(activity).ledger.best());newBest=false;engine.reset(daily?(long)day.hashCode()+734981L:System.nanoTime());levelAnnounceUntil=0;achievedLevel=0;acc=0;lastFrame=0;flash=0;invalidate();}

    /**
     * Only a live run is paused; a dead run keeps its results screen. Clearing awake stops onDraw
     * from scheduling more frames.
     */
    void suspend(){music.setPlaying(false);cancelHold();awake=false;if(!home&&engine.state!=GameEngine.State.DEAD)paused=true;lastFrame=0;}
    void wake(){
        // A changed identity revision returns to Home and drops the current run.
        long revision=prefs.getLong("identity_revision",0);
        if(revision!=identityRevision){identityRevision=revision;home=true;paused=false;cancelHold();engine.reset(1);particles.clear();blastAnnounceUntil=0;levelAnnounceUntil=0;}
        // Resetting lastFrame keeps the time spent asleep out of dt, and invalidate restarts the
        // frame loop that suspend stopped.
        awake=true;lastFrame=0;invalidate();
    }
    void dispose(){music.release();if(tone!=null)tone.release();}

    /**
     * Back from home closes the activity, back from a live unpaused run pauses it, and back from a
     * paused or dead run returns home.
     */
    void back(){cancelHold();if(home)activity.finish();else if(engine.state!=GameEngine.State.DEAD&&!paused)paused=true;else{home=true;paused=false;}invalidate();}

    /**
     * t is a ToneGenerator tone type and ms its length. Nothing plays when sound is off or no
     * generator was made.
     */
    private void beep(int t,int ms){if(sound&&tone!=null)tone.startTone(t,ms);}
    /**
     * Each particle flies in a random direction at 40–240 units/s and lives 0.35–1.0 s. max keeps
     * the starting life so drawing can fade the particle by life/max.
     */
    private void burst(float x,float y,int col,int n){for(int i=0;i<n;i++){Particle p=new Particle();p.x=x;p.y=y;double a=particleRandom.nextDouble()*Math.PI*2;float s=particleRandom.nextFloat()*200+40;p.vx=(float)Math.cos(a)*s;p.vy=(float)Math.sin(a)*s;p.life=p.max=particleRandom.nextFloat()*0.65f+0.35f;p.color=col;particles.add(p);}}

    private void update(double dt){
        // The flash fades at 2 per second, so the 0.6 death flash is gone after 0.3 s.
        visualTime+=dt;flash=Math.max(0,flash-(float)dt*2);
        // The loop runs backwards so remove(i) skips no particle. Gravity adds 140 units/s² to vy.
        // Particles keep moving on home and pause too.
        for(int i=particles.size()-1;i>=0;i--){Particle p=particles.get(i);p.life-=dt;p.x+=p.vx*dt;p.y+=p.vy*dt;p.vy+=140*dt;if(p.life<=0)particles.remove(i);}
        // On home or pause the accumulator is not fed, so no backlog of steps builds up.
        if(home||paused)return;
        // Each pass uses 1/120 s. With dt capped at 0.05, one frame gives at most 6 steps; for
        // example, a dt of 0.021 with an empty accumulator runs 2 steps and leaves about 0.0043 s.
        // The state and blastReady values from before the step let the code below react only at
        // the moment of a change.
        acc+=dt;while(acc>=1/120.0){GameEngine.State before=engine.state;boolean wasReady=engine.blastReady;engine.step();if(engine.charging&&engine.chargePoints()!=lastChargeTier){lastChargeTier=engine.chargePoints();performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);beep(ToneGenerator.TONE_PROP_BEEP,40);}acc-=1/120.0;
            // When a shot first reaches CLEAR, a perfect hit is counted and every tenth pass shows
            // a 2.4 s banner for level passes/10. The burst colour and size depend on whether the
            // shot was a blast, a perfect hit or a plain pass.
            if(before!=engine.state&&engine.state==GameEngine.State.CLEAR){if(engine.perfect)StatsService.get(activity).ledger.increment("perfects",System.currentTimeMillis());if(engine.passes>0&&engine.passes%10==0){achievedLevel=engine.passes/10;levelAnnounceUntil=visualTime+2.4;announceForAccessibility("Level "+achievedLevel+" achieved!");}burst(200,394,engine.shotPoints>1?powerColor((float)(engine.chargeSeconds/1.2)):engine.perfect?LIME:BLUE,engine.shotPoints>1?55:engine.perfect?36:20);flash=.25f;
                // If blastReady became true on this clear, the unlock gets a 3 s banner, a long
                // haptic and an ack tone. The best score is saved the moment it is beaten, not at
                // the end of the run.
                if(!wasReady&&engine.blastReady){blastAnnounceUntil=visualTime+3.0;announceForAccessibility("Super Blast unlocked! Hold the ball or the charge button, then release. Orange earns 3 points; red earns 2 on a successful hit.");performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);beep(ToneGenerator.TONE_PROP_ACK,220);}else beep(engine.perfect?ToneGenerator.TONE_PROP_ACK:ToneGenerator.TONE_PROP_BEEP,80);performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);if(engine.score>best){best=engine.score;prefs.edit().putInt(key(),best).apply();newBest=true;}}
            // deathTime starts the 0.28 s wait before results are drawn and the 0.45 s in which
            // touches on the results screen are ignored.
            if(before!=engine.state&&engine.state==GameEngine.State.DEAD){StatsService.get(activity).recordRun(engine.score);deathTime=visualTime;burst(200,engine.y,CORAL,36);flash=.6f;beep(ToneGenerator.TONE_PROP_NACK,140);performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);}
        }
    }

    @Override protected void onDraw(Canvas c){
        // dt is in seconds and capped at 0.05 so a slow frame cannot cause a large jump.
        long now=System.nanoTime();double dt=lastFrame==0?0:Math.min(.05,(now-lastFrame)/1e9);lastFrame=now;update(dt);
        // Fits the 400x840 canvas inside the view while keeping its shape. For example, a
        // 1080x1920 view gives scale ≈2.286, ox ≈82.9 and oy 0, which centres the canvas with side
        // bars.
        c.drawColor(BG);scale=Math.min(getWidth()/400f,getHeight()/840f);ox=(getWidth()-scale*400)/2f;oy=(getHeight()-scale*840)/2f;c.save();c.translate(ox,oy);c.scale(scale,scale);
        // Called every frame, so music always follows the awake, blocked and enabled flags.
        music.setPlaying(awake&&!externalBlocked&&musicEnabled);
        background(c);if(home)drawHome(c);else{drawGame(c);if(engine.state==GameEngine.State.DEAD&&visualTime-deathTime>.28)drawResults(c);if(paused)drawPause(c);}
        // The level banner fades out over its last 0.5 s; with 0.25 s left its alpha is 127.
        if(!home&&!paused&&visualTime<levelAnnounceUntil){int a=(int)(Math.min(1,(levelAnnounceUntil-visualTime)/.5)*255);int l=c.saveLayerAlpha(40,210,360,268,a);box(c,40,210,320,58,18,LIME);center(c,"LEVEL "+achievedLevel+" ACHIEVED!",247,23,BG,true);c.restoreToCount(l);}
        center(c,versionLabel,830,11,MUTED,false);
        // Drawing the next frame only while awake is what lets suspend stop the loop.
        c.restore();if(awake)postInvalidateOnAnimation();
    }

    private void color(int cl){paint.setColor(cl);paint.setStyle(Paint.Style.FILL);paint.setShader(null);paint.setStrokeWidth(1);}
    private void box(Canvas c,float x,float y,float w,float h,float r,int cl){color(cl);rect.set(x,y,x+w,y+h);c.drawRoundRect(rect,r,r,paint);}
    private void line(Canvas c,float x1,float y1,float x2,float y2,int cl,float w){color(cl);paint.setStrokeWidth(w);c.drawLine(x1,y1,x2,y2,paint);}
    private void text(Canvas c,String s,float x,float y,float size,int cl,boolean bold,Paint.Align a){color(cl);paint.setTypeface(Brand.font(activity,bold));paint.setTextSize(size);paint.setTextAlign(a);c.drawText(s,x,y,paint);}
    private void center(Canvas c,String s,float y,float size,int cl,boolean bold){text(c,s,200,y,size,cl,bold,Paint.Align.CENTER);}
    /**
     * Draws a grid of dots every 32 units starting at 24, plus a faint blue disc at alpha 7.
     */
    private void background(Canvas c){for(int y=24;y<840;y+=32)for(int x=24;x<400;x+=32){color(rgb(32,40,47));c.drawCircle(x,y,1,paint);}color(BLUE);paint.setAlpha(7);c.drawCircle(200,410,178,paint);paint.setAlpha(255);}

    /**
     * Labels longer than 28 characters drop from size 18 to 12 so they fit the 344-wide button.
     */
    private void button(Canvas c,String s,float y,boolean primary){box(c,28,y,344,62,20,primary?LIME:PANEL);center(c,s,y+39,s.length()>28?12:18,primary?BG:WHITE,true);}
    private void pill(Canvas c,String s,float x,float y,float w,int cl){box(c,x,y,w,28,14,PANEL);text(c,s,x+w/2f,y+19,10,cl,true,Paint.Align.CENTER);}

    /**
     * Clamps the charge to 0..1 and blends each colour channel along blue, yellow, orange and red.
     * For example, 0.5 gives p=1.5, i=1 and t=0.5, which lands halfway between yellow and orange
     * at (255,183,68). A charge of 1 gives i=2 and t=1, which is pure red.
     */
    private int powerColor(float charge){int[] stops={BLUE,rgb(255,222,81),rgb(255,144,56),rgb(255,65,65)};float p=Math.max(0,Math.min(1,charge))*3;int i=Math.min(2,(int)p);float t=p-i;return rgb((int)(red(stops[i])*(1-t)+red(stops[i+1])*t),(int)(green(stops[i])*(1-t)+green(stops[i+1])*t),(int)(blue(stops[i])*(1-t)+blue(stops[i+1])*t));}

    /**
     * Returns 0 when system animations are turned off (API 26+), so the pulse stops.
     */
    private float blastPulse(){if(Build.VERSION.SDK_INT>=26&&!ValueAnimator.areAnimatorsEnabled())return 0;return (float)Math.sin(visualTime*3.0);}

    private void cancelHold(){chargePointer=-1;engine.cancelCharge();}

    private void orb(Canvas c,float x,float y,boolean drawMascot){
        // t is the charge fraction, with 1.2 s counting as full. The charging look also stays on
        // while a blast shot (shotPoints>1) is in play.
        boolean charging=!home&&(engine.charging||engine.shotPoints>1);float t=(float)(engine.chargeSeconds/1.2);int tint=charging?powerColor(t):BLUE;
        // While a blast is ready and waiting, a ring of radius 44 pulses by ±5 units.
        if(!home&&engine.blastReady&&engine.state==GameEngine.State.READY){color(charging?tint:LIME);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);float p=blastPulse();paint.setStrokeWidth(4);c.drawCircle(x,y,44+p*5,paint);paint.setStyle(Paint.Style.FILL);}
        // Nine dots orbit at 2+5t rad/s on a radius that grows from 44 to 58, and an arc sweeps
        // 360·t degrees from the top.
        if(charging){for(int i=0;i<9;i++){double a=visualTime*(2+t*5)+i*Math.PI*2/9;float r=44+t*14;color(tint);c.drawCircle(x+(float)Math.cos(a)*r,y+(float)Math.sin(a)*r,2+t*2,paint);}color(tint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4);rect.set(x-26,y-26,x+26,y+26);c.drawArc(rect,-90,360*t,false,paint);paint.setStyle(Paint.Style.FILL);}
        // Two faint glow discs sit behind the core, whose radius grows by up to 4 units with the
        // charge.
        color(tint);paint.setAlpha(16);c.drawCircle(x,y,29,paint);paint.setAlpha(30);c.drawCircle(x,y,21,paint);paint.setAlpha(255);c.drawCircle(x,y,10+(charging?t*4:0),paint);if(drawMascot)MascotFace.draw(c,paint,rect,x,y,10+(charging?t*4:0),visualTime,true);
    }

    /**
     * gap is the opening's centre and w its width. For example, gap 200 and w 116 give edges at
     * 142 and 258, with lime bars from x 20 to the left edge and from the right edge to 380.
     */
    private void gate(Canvas c,float gap,float w,float y){float l=gap-w/2,r=gap+w/2;box(c,20,y-9,l-20,18,6,LIME);box(c,r,y-9,380-r,18,6,LIME);box(c,l-4,y-14,4,28,2,WHITE);box(c,r,y-14,4,28,2,WHITE);color(LIME);paint.setAlpha(9);rect.set(l,y-32,r,y+32);c.drawRect(rect,paint);paint.setAlpha(255);}

    /**
     * The coordinates here must match the hit areas in onTouchEvent, such as y 308–352 for the
     * toggles, 649–711 for play and 723–785 for daily.
     */
    private void drawHome(Canvas c){
        box(c,24,14,190,55,18,LIME);text(c,"EARN REWARDS",119,49,21,BG,true,Paint.Align.CENTER);
        text(c,"LEADERBOARD + FRIENDS",28,100,18,BLUE,true,Paint.Align.LEFT);
        box(c,316,14,60,55,16,PANEL);color(BLUE);c.drawCircle(346,29,6,paint);rect.set(334,37,358,49);c.drawOval(rect,paint);text(c,"Profile",346,63,11,WHITE,false,Paint.Align.CENTER);
        color(rgb(21,35,44));c.drawCircle(104,202,69,paint);color(rgb(25,49,61));c.drawCircle(104,202,56,paint);color(BLUE);c.drawCircle(104,202,41,paint);MascotFace.draw(c,paint,rect,104,202,41,0,false);
        text(c,"TINY",187,192,60,WHITE,true,Paint.Align.LEFT);text(c,"GAP",187,249,60,BLUE,true,Paint.Align.LEFT);center(c,"Big courage. Little opening.",288,16,MUTED,false);
        box(c,28,308,166,44,12,PANEL);box(c,206,308,166,44,12,PANEL);text(c,musicEnabled?"♫ MUSIC ON":"♫ MUSIC OFF",111,336,14,musicEnabled?LIME:MUTED,true,Paint.Align.CENTER);text(c,sound?"SOUND FX ON":"SOUND FX OFF",289,336,14,sound?BLUE:MUTED,true,Paint.Align.CENTER);
        // A demo gate swings ±78 units around the centre.
        gate(c,200+(float)Math.sin(visualTime*1.5)*78,116,390);
        for(int i=0;i<5;i++){color(BLUE);paint.setAlpha(30+i*12);c.drawCircle(200,465+i*15,2f,paint);}paint.setAlpha(255);orb(c,200,540+(float)Math.sin(visualTime*2)*5,true);
        center(c,"Wait for your moment.",589,17,WHITE,true);center(c,"4 PASSES = SUPER BLAST",614,16,LIME,true);center(c,"Hold to charge. Release for +2 or +3 points.",635,11,WHITE,false);
        // The personal best shown here is read only from the endless "best" key.
        button(c,"LET’S PLAY  ↗",649,true);button(c,"DAILY GAP  ·  SAME CHALLENGE FOR ALL",723,false);center(c,"PERSONAL BEST  "+prefs.getInt("best",0)+"     /     NO WI-FI NEEDED",816,10,MUTED,true);
    }

    private void drawGame(Canvas c){
        // The pause glyph sits inside the touch area that pauses the game (y<100, x>300).
        text(c,daily?"DAILY GAP":"ENDLESS",28,50,12,LIME,true,Paint.Align.LEFT);text(c,"Ⅱ",370,55,23,WHITE,true,Paint.Align.RIGHT);text(c,"BEST "+best,28,78,11,MUTED,true,Paint.Align.LEFT);
        // The score is padded to at least two digits.
        center(c,String.format(Locale.US,"%02d",engine.score),196,100,WHITE,true);center(c,engine.score==0?"MAKE YOUR FIRST GAP":"POINTS",222,11,MUTED,true);if(daily)center(c,day+"  ·  UTC",247,10,MUTED,false);
        // The blast banner fades over its last 0.6 s and takes the charge colour while charging.
        if(engine.blastReady&&engine.state!=GameEngine.State.DEAD&&visualTime<blastAnnounceUntil){int a=(int)(Math.min(1,(blastAnnounceUntil-visualTime)/.6)*255);int layer=c.saveLayerAlpha(28,271,372,347,a);box(c,28,271,344,76,18,engine.charging?powerColor((float)(engine.chargeSeconds/1.2)):LIME);String title=engine.charging?"POWERING UP!":visualTime<blastAnnounceUntil?"SUPER BLAST UNLOCKED!":"SUPER BLAST READY!";center(c,title,301,21,BG,true);center(c,"ORANGE +3  •  RED +2",326,12,BG,true);c.restoreToCount(layer);}
        for(int yy=350;yy<615;yy+=15){color(rgb(47,59,68));c.drawCircle(200,yy,1.6f,paint);} 
        gate(c,engine.gap,engine.width,394);
        // While flying, eight fading dots trail below the ball. The ball is hidden during CLEAR,
        // when the result text takes its place.
        if(engine.state!=GameEngine.State.DEAD){if(engine.state==GameEngine.State.FLYING)for(int i=1;i<9;i++){color(engine.shotPoints>1?powerColor((float)(engine.chargeSeconds/1.2)):BLUE);paint.setAlpha(100-i*11);c.drawCircle(200,engine.y+i*9,10-i,paint);}paint.setAlpha(255);if(engine.state!=GameEngine.State.CLEAR)orb(c,200,engine.y,true);}
        if(engine.state==GameEngine.State.CLEAR){center(c,engine.shotPoints>1?"SUPER BLAST!":engine.perfect?"PERFECT!":"THROUGH!",520,32,engine.shotPoints>1?powerColor((float)(engine.chargeSeconds/1.2)):engine.perfect?LIME:BLUE,true);center(c,"+"+engine.shotPoints+" POINT"+(engine.shotPoints>1?"S":"")+(engine.blastReady?"  •  SUPER BLAST READY":""),551,12,engine.blastReady?LIME:MUTED,true);}
        // Each particle's alpha and radius shrink with its remaining share of life.
        for(Particle p:particles){color(p.color);paint.setAlpha((int)(255*p.life/p.max));c.drawCircle(p.x,p.y,1+p.life*3/p.max,paint);} paint.setAlpha(255);
        if(engine.state==GameEngine.State.READY){
            // The bar width is 240 times the charge fraction, and the labels follow the tier from
            // chargePoints.
            if(engine.charging){int tier=engine.chargePoints();box(c,28,682,344,98,20,PANEL);center(c,tier==2?"RED BLAST • +2 POINTS":tier==3?"ORANGE BLAST • +3 POINTS":"CHARGING…",706,17,powerColor((float)(engine.chargeSeconds/1.2)),true);box(c,80,723,240,7,3,PANEL);box(c,80,723,240f*(float)(engine.chargeSeconds/1.2),7,3,powerColor((float)(engine.chargeSeconds/1.2)));center(c,tier==2?"A successful hit earns +2 points.":tier==3?"Release now for +3. Fully red earns +2.":"Charge to orange for +3; fully red earns +2.",758,12,MUTED,false);}
            else if(engine.blastReady){center(c,"HOLD THE BALL",548,23,LIME,true);float p=blastPulse()*5;Path arrow=new Path();arrow.moveTo(197,553+p);arrow.lineTo(203,553+p);arrow.lineTo(203,565+p);arrow.lineTo(212,565+p);arrow.lineTo(200,578+p);arrow.lineTo(188,565+p);arrow.lineTo(197,565+p);arrow.close();color(LIME);c.drawPath(arrow,paint);box(c,28,690,344,86,20,LIME);center(c,"OR HOLD HERE TO CHARGE",725,18,BG,true);center(c,"Release orange: +3  •  Fully red: +2",754,12,BG,true);}
            else{box(c,143,682,114,29,14,PANEL);center(c,"TAP ANYWHERE",702,10,LIME,true);center(c,"SUPER BLAST  "+engine.blastProgress+" / 4 PASSES",741,14,WHITE,true);for(int i=0;i<4;i++)box(c,100+i*52,752,44,7,3,i<engine.blastProgress?LIME:PANEL);center(c,"4 successful passes unlock a +2 / +3 blast.",780,10,MUTED,false);}}
        // The full-screen flash alpha is flash×40, so a 0.6 flash starts at 24.
        center(c,engine.passes+" PASSES    /    "+engine.perfects+" PERFECT",811,10,MUTED,true);if(flash>0){color(engine.state==GameEngine.State.DEAD?CORAL:LIME);paint.setAlpha((int)(flash*40));c.drawRect(0,0,400,840,paint);paint.setAlpha(255);}
    }

    /**
     * Covers the whole canvas at alpha 235 so overlays stay readable over the game.
     */
    private void dim(Canvas c){color(BG);paint.setAlpha(235);c.drawRect(0,0,400,840,paint);paint.setAlpha(255);}
    private void drawResults(Canvas c){dim(c);pill(c,newBest?"NEW PERSONAL BEST":"SO CLOSE. GO AGAIN.",100,67,200,newBest?LIME:CORAL);center(c,"TINY GAP.",155,43,WHITE,true);center(c,"BIG FEELINGS.",203,39,WHITE,true);center(c,String.valueOf(engine.score),344,116,LIME,true);center(c,"POINTS  •  "+engine.passes+" PASSES",375,12,MUTED,true);
        box(c,28,410,344,86,22,PANEL);text(c,"BEST",114,439,10,MUTED,true,Paint.Align.CENTER);text(c,String.valueOf(best),114,476,28,WHITE,true,Paint.Align.CENTER);
        line(c,200,430,200,478,rgb(50,61,70),1);text(c,"PERFECT",286,439,10,MUTED,true,Paint.Align.CENTER);text(c,String.valueOf(engine.perfects),286,476,28,BLUE,true,Paint.Align.CENTER);
        // The next target is the next multiple of 5 above the score, with 5 as the lowest: 0 gives
        // 5, 7 gives 10 and 10 gives 15.
        center(c,engine.score==0?"The trick: tap just before it lines up.":engine.missBy<12?"Missed by a whisker. You had that.":engine.score<5?"You’re finding the rhythm.":engine.score<15?"That next gap has your name on it.":"Ridiculous reflexes. One more?",538,14,MUTED,false);button(c,"ONE MORE TRY  ↗",578,true);button(c,"CHALLENGE A FRIEND",652,false);center(c,"BACK TO HOME",761,12,MUTED,true);center(c,daily?"DAILY GAP  /  "+day:"NEXT TARGET  /  "+(Math.max(5,(engine.score/5+1)*5))+" POINTS",813,10,MUTED,true);}
    /**
     * Button y positions match the pause hit areas in onTouchEvent.
     */
    private void drawPause(Canvas c){dim(c);center(c,"TAKE A BREATH.",304,36,WHITE,true);center(c,"Your gap can wait.",343,16,MUTED,false);button(c,"KEEP GOING",423,true);button(c,sound?"SOUND FX: ON":"SOUND FX: OFF",499,false);button(c,musicEnabled?"♫ MUSIC: ON":"♫ MUSIC: OFF",575,false);center(c,"BACK TO HOME",686,12,MUTED,true);}

    @Override public boolean onTouchEvent(MotionEvent e){
        // Touches are still consumed while blocked, so they reach nothing else.
        if(externalBlocked)return true;
        int action=e.getActionMasked();
        // A cancelled gesture drops any charge without firing it.
        if(action==MotionEvent.ACTION_CANCEL){cancelHold();invalidate();return true;}
        // Only the finger that began the charge can end it. Releasing on home, while paused or
        // while asleep cancels the charge instead of firing it, and a fired blast worth more than
        // 1 point is counted in the stats.
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){if(chargePointer==e.getPointerId(e.getActionIndex())){chargePointer=-1;if(!home&&!paused&&awake){engine.releaseCharge();if(engine.shotPoints>1)StatsService.get(activity).ledger.increment("superblasts_used",System.currentTimeMillis());beep(ToneGenerator.TONE_PROP_BEEP,60);}else engine.cancelCharge();invalidate();}return true;}
        // Apart from the releases above, only the first finger's ACTION_DOWN does anything; extra
        // fingers going down are ignored.
        if(action!=MotionEvent.ACTION_DOWN)return true;
        // Undoes onDraw's scale and offset. Taps in the side bars fall outside 0..400 × 0..840 and
        // are ignored.
        float x=(e.getX()-ox)/scale,y=(e.getY()-oy)/scale;if(x<0||x>400||y<0||y>840)return true;performClick();
        // Home hit areas: the toggle row, play, daily, then the rewards, profile and community
        // areas across the top.
        if(home){if(within(y,308,352)){if(x<200)toggleMusic();else toggleSound();}else if(within(y,649,711))start(false);else if(within(y,723,785))start(true);else if(y<74&&x>=24&&x<=214)activity.rewards();else if(y<74&&x>=312)activity.profile();else if(within(y,74,121))activity.community();}
        else if(paused){if(within(y,423,485)){paused=false;lastFrame=0;acc=0;}else if(within(y,499,561))toggleSound();else if(within(y,575,637))toggleMusic();else if(within(y,654,716)){home=true;paused=false;}}
        else if(engine.state==GameEngine.State.DEAD){if(visualTime-deathTime<.45)return true;if(within(y,578,640))start(daily);else if(within(y,652,714))activity.share("TINY GAP "+(daily?"· Daily "+day:"· Endless")+"\n"+engine.score+" points in "+engine.passes+" passes. "+engine.perfects+" perfect hits.\n"+(engine.score>0?scoreTiles(engine.score):"🟦")+"\nOne tap. A moving gap. Can you beat "+engine.score+"?\nGet Tiny Gap for Android: https://game.example/");else if(within(y,730,785))home=true;}
        else{if(y<100&&x>300){cancelHold();paused=true;}else if(engine.state==GameEngine.State.READY){boolean blastTarget=engine.blastReady&&(Math.hypot(x-200,y-engine.y)<=54||(x>=28&&x<=372&&within(y,690,776)));if(blastTarget&&engine.beginCharge()){chargePointer=e.getPointerId(0);lastChargeTier=1;performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);}else{engine.launch();beep(ToneGenerator.TONE_PROP_BEEP,30);}}}invalidate();return true;}
    /**
     * Both ends of the range count as inside.
     */
    private boolean within(float value,float start,float end){return value>=start&&value<=end;}@Override public boolean performClick(){super.performClick();return true;}
    /**
     * Adds one green square per point, up to 10.
     */
    private String scoreTiles(int score){StringBuilder builder=new StringBuilder();for(int i=0;i<Math.min(10,score);i++)builder.append("🟩");return builder.toString();}
    /**
     * Saves the choice and applies it at once rather than waiting for the next frame.
     */
    private void toggleMusic(){musicEnabled=!musicEnabled;prefs.edit().putBoolean("music",musicEnabled).apply();music.setPlaying(awake&&!externalBlocked&&musicEnabled);announceForAccessibility(musicEnabled?"Music on":"Music off");}
    /**
     * The confirming beep only plays when sound is turned on, because beep is silent when it is
     * off.
     */
    private void toggleSound(){sound=!sound;prefs.edit().putBoolean("sound",sound).apply();if(sound)beep(ToneGenerator.TONE_PROP_BEEP,60);}

    /**
     * max is the starting life, so life/max gives the fade ratio used when drawing.
     */
    private static final class Particle{float x,y,vx,vy,life,max;int color;}
}
