/*
 * Draws a small square illustration for a game, chosen by the key given to the constructor. Every
 * key gets a shared gradient tile with soft highlight circles and sparkles, plus a scene of its
 * own; unknown keys fall back to the tower scene. All shapes are placed on a fixed 96-unit grid
 * that onDraw scales to the view's size. The rect, poly and dot helpers reset the shared Paint's
 * shader and set its colour before each shape.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class GameArtworkView extends View {
    /**
     * Settings not reset by the helpers, such as a shadow layer, carry over between shapes, so
     * code that sets one must clear it.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String game;
    /**
     * The software layer is needed because hardware acceleration on older Android versions does
     * not draw setShadowLayer on non-text shapes.
     */
    GameArtworkView(Context c,String game){super(c);this.game=game;setLayerType(View.LAYER_TYPE_SOFTWARE,null);}

    private void rect(Canvas c,int color,float l,float t,float r,float b,float radius){paint.setShader(null);paint.setColor(color);c.drawRoundRect(l,t,r,b,radius,radius,paint);}
    /**
     * Takes a flat list of x,y pairs, so it needs an even count of at least two values. The first
     * pair starts the path, and close joins the last pair back to it.
     */
    private void poly(Canvas c,int color,float... xy){Path path=new Path();path.moveTo(xy[0],xy[1]);for(int i=2;i<xy.length;i+=2)path.lineTo(xy[i],xy[i+1]);path.close();paint.setShader(null);paint.setColor(color);c.drawPath(path,paint);}
    private void dot(Canvas c,int color,float x,float y,float r){paint.setShader(null);paint.setColor(color);c.drawCircle(x,y,r,paint);}

    @Override protected void onDraw(Canvas c){
        // Artwork is drawn in a 96x96 coordinate space scaled to the view size
        super.onDraw(c);c.save();c.scale(getWidth()/96f,getHeight()/96f);
        // The top and bottom colours are picked by key in the same order. Any key other than the
        // three named shares the last pair.
        int top="stack".equals(game)?0xFFFFF1E5:"tunnel".equals(game)?0xFFFFF1DA:"dash".equals(game)?0xFFFFEED4:0xFFFFEADF;
        int bottom="stack".equals(game)?0xFFFFDAD6:"tunnel".equals(game)?0xFFFFD9BB:"dash".equals(game)?0xFFFFD4B9:0xFFFFC7AE;
        paint.setShader(new LinearGradient(6,0,90,96,new int[]{top,bottom},null,Shader.TileMode.CLAMP));c.drawRoundRect(1,1,95,95,25,25,paint);paint.setShader(null);
        dot(c,0x77FFFFFF,24,22,23);dot(c,0x33FFFFFF,80,78,30);
        // hextris has its own scene. Every other unmatched key, including null, draws the tower.
        if("stack".equals(game))jewels(c);else if("tunnel".equals(game))maze(c);else if("dash".equals(game))race(c);else if("hextris".equals(game))hextris(c);else tower(c);
        sparkle(c,78,20,5);sparkle(c,17,66,3);c.restore();
    }
    /**
     * Eight-point star: tips at distance s on the axes alternate with inner points at a quarter of
     * s on the diagonals.
     */
    private void sparkle(Canvas c,float x,float y,float s){poly(c,0xEEFFFFFF,x,y-s,x+.25f*s,y-.25f*s,x+s,y,x+.25f*s,y+.25f*s,x,y+s,x-.25f*s,y+.25f*s,x-s,y,x-.25f*s,y-.25f*s);}
    private void gem(Canvas c,float cx,float cy,float s,int body,int top,int side){
        // The gem is drawn in its own local grid centred at cx,cy and scaled by s. The shadow is
        // on only for the first outline polygon, so the facets drawn over it cast none.
        c.save();c.translate(cx,cy);c.scale(s,s);paint.setShadowLayer(4,0,4,0x33C27458);
        poly(c,top,-17,-9,-8,-19,9,-19,19,-8,0,22,-19,-8);paint.clearShadowLayer();
        poly(c,body,-17,-9,-8,-19,0,-7,-8,0);poly(c,0x99FFFFFF,-8,-19,9,-19,0,-7);poly(c,side,19,-8,0,22,8,-1);
        poly(c,body,-8,0,0,22,-19,-8);poly(c,top,0,-7,8,-1,0,22,-8,0);poly(c,0x88FFFFFF,-8,-19,0,-7,-8,0,-17,-9);c.restore();
    }
    private void jewels(Canvas c){gem(c,33,35,.8f,0xFFFFE8A0,0xFFF3BC57,0xFFDD9F43);gem(c,66,52,.9f,0xFFA5E8D9,0xFF68C6B4,0xFF45AA9D);gem(c,37,64,1.05f,0xFFFFBEAE,0xFFEF8B90,0xFFD97787);sparkle(c,38,53,4);}
    private void tower(Canvas c){rect(c,0x22CB805D,17,77,80,82,4);poly(c,0xFFFFA778,22,45,52,34,52,77,22,83);poly(c,0xFFE8826A,52,34,72,43,72,80,52,77);poly(c,0xFFFFDCAC,22,45,43,31,72,43,52,54);rect(c,0xFFFFEBD1,30,50,38,60,2);rect(c,0xFFFFEBD1,41,47,48,57,2);rect(c,0xFFFFEBD1,30,65,38,74,2);rect(c,0xFFFFEBD1,41,62,48,72,2);poly(c,0xFFFFC795,31,21,49,13,75,25,57,35);poly(c,0xFFF4967C,57,35,75,25,75,34,57,44);poly(c,0xFFFFAD87,31,21,57,35,57,44,31,30);dot(c,0x99FFFFFF,18,31,4);sparkle(c,77,63,4);}
    private void hextris(Canvas c){
        poly(c,0xFFB96C5D,48,17,72,29,72,51,48,64,24,51,24,29);
        poly(c,0xFFFFE3C1,48,23,66,33,66,47,48,57,30,47,30,33);
        poly(c,0xFFF08A72,48,17,72,29,66,33,48,23,30,33,24,29);
        poly(c,0xFFDB7669,72,29,72,51,66,47,66,33);
        poly(c,0xFF65B8AD,72,51,48,64,48,57,66,47);
        poly(c,0xFF84C9B5,48,64,24,51,30,47,48,57);
        poly(c,0xFFEDB75E,24,51,24,29,30,33,30,47);
        poly(c,0xFF91D5C5,48,31,57,36,57,46,48,51,39,46,39,36);
        dot(c,0xFFFFFAF4,48,41,4);sparkle(c,76,65,4);
    }
    private void maze(Canvas c){
        poly(c,0xFFE6BA91,15,53,50,32,82,50,47,74);poly(c,0xFFFFE9C7,15,48,50,27,82,45,47,69);poly(c,0xFFF2CAA2,47,69,82,45,82,51,47,75);
        wall(c,22,46,50,30);wall(c,50,30,72,43);wall(c,22,46,40,57);wall(c,40,57,59,46);wall(c,43,40,56,47);wall(c,61,54,74,46);
        // The radial gradient is centred slightly above and left of the ball's centre, which puts
        // the highlight off-centre. The shadow and shader are cleared right after, so later shapes
        // draw flat.
        paint.setShadowLayer(4,1,4,0x448D9B75);paint.setShader(new RadialGradient(49,55,10,new int[]{0xFFD1F7DE,0xFF7DD8BC,0xFF48B5A2},null,Shader.TileMode.CLAMP));c.drawCircle(50,58,9,paint);paint.setShader(null);paint.clearShadowLayer();dot(c,0xCCFFFFFF,47,54,2.5f);
    }
    /**
     * Each wall is a front face 10 units tall under a top face raised 13 units and shifted 4 units
     * right, which gives a slanted block.
     */
    private void wall(Canvas c,float x1,float y1,float x2,float y2){poly(c,0xFFE59C7A,x1,y1-10,x2,y2-10,x2,y2,x1,y1);poly(c,0xFFFFCC9B,x1,y1-13,x2,y2-13,x2+4,y2-10,x1+4,y1-10);}
    /**
     * Later polygons cover earlier ones, so the ground and wheels go first and the white streaks
     * last.
     */
    private void race(Canvas c){
        poly(c,0xFFEDB58F,12,65,63,36,87,51,35,82);poly(c,0xFFFFF5D8,20,64,65,39,69,42,24,68);dot(c,0xFFB88870,33,65,8);dot(c,0xFFB88870,70,48,7);dot(c,0xFFFFD9B8,33,65,4);dot(c,0xFFFFD9B8,70,48,3);
        poly(c,0xFFF08970,24,54,62,33,78,42,77,54,39,75,24,65);poly(c,0xFFFFB58E,24,54,39,62,77,41,62,33);poly(c,0xFFFFD0A6,34,48,47,29,62,29,70,37,52,50);
        poly(c,0xFFB7E4DE,40,44,49,32,59,32,64,38,51,46);poly(c,0xFFFFE4C5,33,57,39,60,39,65,33,63);poly(c,0xFFFFF1CC,62,44,69,40,73,42,67,46);
        rect(c,0xBBFFFFFF,16,42,30,45,2);rect(c,0x77FFFFFF,12,49,22,52,2);
    }
}
