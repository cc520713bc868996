/*
 * Builds all of the game's imagery at runtime as MIDP Images: character sprites from letter-grid
 * strings mapped through palettes, tiles and background layers painted per stage theme, scenery
 * pieces, bitmap-font text and white flash silhouettes. Painting uses one shared static canvas:
 * createCanvas allocates the pixel buffer, fillPixels, setPixel, fillDisc and fillEllipse write
 * into it, and toImage turns it into an Image and drops the buffer, so each build needs
 * createCanvas first and toImage last. init builds the fixed sprites; loadWorld and
 * buildBackground rebuild themed images only when their inputs change. Glyph strips, flash
 * silhouettes and scenery images are memoised in Hashtables, and because builders share one buffer
 * their calls must not interleave.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFactory
{

/**
 * Shared ARGB buffer, row-major with index y*width+x; null between toImage and the next
 * createCanvas.
 */
static int pixels[];
/**
 * Size of the current canvas; fillPixels and setPixel clip against these values.
 */
static int width;
static int height;

/**
 * Fifty 3x5 bitmaps, one per character of the 50-character alphabet string in glyphImage and
 * drawText; a '1' marks a lit cell.
 */
static final String glyphs[] =
{
    "010101111101101","110101110101110","011100100100011","110101101101110",
    "111100110100111","111100110100100","011100101101011","101101111101101",
    "111010010010111","001001001101010","101101110101101","100100100100111",
    "101111111101101","110101101101101","010101101101010","110101110100100",
    "010101101110011","110101110101101","011100010001110","111010010010010",
    "101101101101111","101101101101010","101101111111101","101101010101101",
    "101101010010010","111001010100111","111101101101111","010110010010111",
    "110001010100111","110001010001110","101101111001001","111100110001110",
    "011100111101111","111001010010010","111101111101111","111101111001110",
    "000000111000000","000000000000010","010010010000010","110001010000010",
    "000010000010000","000101010101000","010010000000000","001001010100100",
    "100010001010100","001010100010001","000010111010000","000000000010100",
    "101001010100101","000101010101000"
};

/**
 * Glyph strips keyed by the text colour's RGB bits combined with the scale in the top byte.
 */
static Hashtable glyphCache = new Hashtable();
/**
 * Soldier head, 16 columns by 8 rows; each letter is looked up in the palette string
 * "KRrWHSsOoBbD" and '.' stays transparent. Head, torso and one leg set stack to 16 rows.
 */
static final String headShape[] = {
    "......KKKKK.....",
    ".....KRRRRRK....",
    "..KKKRRWRRRRK...",
    ".KRrKrrrrrrrK...",
    "....KHHSSSKSK...",
    "....KHSSSSKSK...",
    ".....KSSSSSSSK..",
    ".....KKsSSsKK..."
};

/**
 * Four torso rows that go under the head in the standing, walking and jumping frames.
 */
static final String torsoShape[] = {
    "....KOOKsssKK...",
    "...KOOOOKSSSK...",
    "...KOoOOOKKK....",
    "...KoOOOOK......"
};

/**
 * Each leg set is four rows, so every stacked frame comes out 16 by 16.
 */
static final String legsStand[] = {
    "....KBBBBBK.....",
    "....KBBKBBK.....",
    "...KKbbKKbbK....",
    "...KDDDK.KDDDK.."
};

static final String legsWalk1[] = {
    "....KBBBBBK.....",
    "...KBBK.KBBK....",
    "..KbbK...KbbK...",
    ".KDDK.....KDDK.."
};

static final String legsWalk2[] = {
    "....KBBBBK......",
    ".....KBBbK......",
    ".....KKbbK......",
    "....KDDDDK......"
};

static final String legsWalk3[] = {
    "....KBBBBBK.....",
    "....KBBKBBBK....",
    "...KbbK.KKbbK...",
    "..KDDK....KDDK.."
};

static final String legsJump[] = {
    "...KBBBBBBK.....",
    "..KbbKKKBBBK....",
    "..KDDK..KbbK....",
    "........KDDK...."
};

/**
 * Twelve colours, matched by position to the letters K R r W H S s O o B b D.
 */
static final int playerPalette[] = {
    0xFF1B1028, 0xFFE43B44, 0xFF9E2835, 0xFFFFFFFF,
    0xFF5A3A22, 0xFFF6C49A, 0xFFC88456, 0xFFF77622,
    0xFFB54A12, 0xFF2A5BB8, 0xFF1A3478, 0xFF3A3446
};

/**
 * Same twelve slots as playerPalette, so buildSoldierFrames redraws the same shapes in other
 * colours.
 */
static final int barrierPalette[] = {
    0xFF1B1028, 0xFFFFFFFF, 0xFF9EF3FF, 0xFFFFFFFF,
    0xFF2CE8F5, 0xFFFFFFFF, 0xFF9EF3FF, 0xFF2CE8F5,
    0xFF0E9AA7, 0xFF9EF3FF, 0xFF2CE8F5, 0xFF0E9AA7
};

static final int gunnerPalette[] = {
    0xFF1B1028, 0xFF5A6988, 0xFF3A4466, 0xFFC0CBDC,
    0xFF262B44, 0xFFE4A672, 0xFFB86F50, 0xFF68386C,
    0xFF3E2137, 0xFF3A4466, 0xFF262B44, 0xFF181425
};

/**
 * Six frames per set, in the order built by buildSoldierFrames: stand, three walk frames, jump,
 * crouch.
 */
static Image playerFrames[];
static Image barrierFrames[];
static Image gunnerFrames[];
/**
 * Five gun poses drawn through the palette string "KgYD"; the 'g' cells take the weapon colour.
 */
static final String gunShapes[][] = {
    {"KKKKKKK",
     "KggggYK",
     "KDKKKKK"},
    {"KKK","KYK","KgK","KgK","KgK","KgK","KDK"},
    {"...KKK","..KgYK",".KggK.","KggK..","KDK...","KK...."},
    {"KK....","KDK...","KggK..",".KggK.","..KgYK","...KKK"},
    {"KDK","KgK","KgK","KgK","KgK","KYK","KKK"}
};

static final int gunOffsets[][]={
{9,9,16,10},{11,1,12,0},
{10,3,15,3},{10,9,15,14},
{8,10,9,17},{9,13,16,14}};
/**
 * One colour per row of gunImages; it fills the 'g' cells of every pose.
 */
static final int weaponColors[]={
0xFF8B9BB4,0xFF63C74D,0xFFE43B44,0xFF2CE8F5,
0xFFFEAE34};

/**
 * Indexed [weapon colour][pose], 5 by 5, filled by init.
 */
static Image gunImages[][];
/**
 * Enemy body, 14 rows; init appends two leg rows to reach 16, using palette letters "KGgSWD".
 */
static final String bodyShape[] = {
    "................",
    ".....KKKKKK.....",
    "....KGGGGGGK....",
    "...KGgGGGGgGK...",
    "..KGGGGGGGGGGK..",
    "..KKKKKKKKKKKK..",
    "..KSSWWSSWWSSK..",
    "..KSSWKSSKWSSK..",
    "..KSSSSSSSSSSK..",
    "...KSSKKKKSSK...",
    "....KKSSSSKK....",
    "...KGGKKKKGGK...",
    "..KGGGGGGGGGGK..",
    "..KKGGKKKKGGKK.."
};

/**
 * Third enemy frame: 16 rows with only the bottom six drawn, so the figure sits at the same
 * baseline as the walking frames.
 */
static final String bodyShapeAlt[] = {
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    ".....KKKKKK.....",
    "...KKGGGGGGKK...",
    "..KGgGGGGGGgGK..",
    ".KKKKKKKKKKKKKK.",
    ".KSSWKSSSSKWSSK.",
    "KKKKKKKKKKKKKKKK"
};

/**
 * Thirteen rows; init appends three rows of legs or blanks, giving 16 rows.
 */
static final String creatureShape[] = {
    "................",
    "................",
    "................",
    ".......KKKKKK...",
    ".....KKCCCCCCKK.",
    "....KCCWWCCCCCCK",
    "...KCCWCCCCcCCCK",
    "...KCCCCCCcCCCCK",
    ".KKKCCCCCcCCCCcK",
    "KSSKKKKKKKKKKKKK",
    "KWKSKYYYYYYYYYK.",
    "KKSSKYKYYKYYKYK.",
    ".KKKKKKKKKKKKKK."
};

static final String creatureShapeAlt[] = {
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    ".....KKKKKK.....",
    "...KKCCWWCCKK...",
    "..KCCWWCCCcCCK..",
    ".KCCWCCCCCcCCCK.",
    ".KCCCCCCCCcCCCK.",
    "KKKKKKKKKKKKKKKK",
    "KYYYYYYYYYYYYYYK",
    "KYKYYKYYKYYKYYKK",
    ".KKKKKKKKKKKKKK.",
    "................"
};

/**
 * Ten rows against fourteen for flyerWingsDown; buildSprite sizes each image by its own row count,
 * so the two flyer frames differ in height.
 */
static final String flyerWingsUp[] = {
    "................",
    "K..............K",
    "KK............KK",
    "KMK..........KMK",
    "KMMK..KKKK..KMMK",
    "KMMMKKMMMMKKMMMK",
    ".KMMMMRMMRMMMMK.",
    "..KMMMMMMMMMMK..",
    "...KKMWWWWMKK...",
    ".....KKKKKK....."
};

static final String flyerWingsDown[] = {
    "................",
    "................",
    "................",
    "................",
    "......KKKK......",
    ".....KMMMMK.....",
    "....KMRMMRMK....",
    "...KMMMMMMMMK...",
    "..KMMKKWWKKMMK..",
    ".KMMK.KKKK.KMMK.",
    "KMMK........KMMK",
    "KMK..........KMK",
    "KK............KK",
    "K..............K"
};

/**
 * Sixteen rows drawn through "KNnR"; init builds this into a single image.
 */
static final String turretPattern[] = {
    "................",
    "................",
    "................",
    "................",
    "................",
    "................",
    ".....KKKKKK.....",
    "....KNNNNNNK....",
    "...KNnNNNNnNK...",
    "...KNNRRRRNNK...",
    "..KKKKKKKKKKKK..",
    "..KNNNNNNNNNNK..",
    ".KNnNnNnNnNnNNK.",
    ".KNNNNNNNNNNNNK.",
    "KKKKKKKKKKKKKKKK",
    "KnnnnnnnnnnnnnnK"
};

/**
 * Fourteen rows; init adds two alternating leg rows for a two-frame walk.
 */
static final String spiderPattern[] = {
    "................",
    "................",
    ".....K....K.....",
    ".....KK..KK.....",
    "..K..KXKKXK..K..",
    "..KKKXXXXXXKKK..",
    "...KXXXXXXXXK...",
    "KKKXXWKXXWKXXKKK",
    ".KXXXWKXXWKXXXK.",
    "..KXXXXXXXXXXK..",
    "KKKXXKKKKKKXXKKK",
    "...KXXXXXXXXK...",
    "..KKKXXXXXXKKK..",
    "..K..KXKKXK..K.."
};

/**
 * An 8 by 8 icon drawn through "KRW".
 */
static final String heartPattern[] = {
    ".KK.KK..",
    "KRRKRRK.",
    "KRWRRRK.",
    "KRRRRRK.",
    ".KRRRK..",
    "..KRK...",
    "...K....",
    "........"
};

/**
 * Indexed [palette][frame]: four palettes, three frames each.
 */
static Image enemyFrames[][];
static Image shellFrames[];
static Image flyerFrames[];
static Image spiderImages[];
static Image turretImage;
static Image lifeIcon;
static Image coinIcon;
/**
 * Four 16 by 16 spin frames built in init, followed by the separate 8 by 8 coinIcon.
 */
static Image coinFrames[];

/**
 * Keyed by the source Image object itself, so each distinct frame gets one silhouette.
 */
static Hashtable flashCache=new Hashtable();

/**
 * The new int array starts at zero, so every pixel begins fully transparent under the
 * alpha-processed toImage.
 */
static void createCanvas(int w,int h)
{
width=w;
height=h;
pixels=new int[w*h];
}

/**
 * Clearing the buffer frees it at once; any later write that reaches pixels before the next
 * createCanvas throws a NullPointerException.
 */
static Image toImage()
{
Image img=Image.createRGBImage(pixels,width,height,true);
pixels=null;
return img;
}

/**
 * Clips the rectangle to the canvas, so negative origins and overhangs are safe, and a zero or
 * negative w or h draws nothing. Example on a 16-wide canvas: x=-3, w=5 gives x0=0, x1=2, so only
 * columns 0 and 1 are filled.
 */
static void fillPixels(int color,int x,int y,int w,int h)
{
int x0=x<0?0:x;
int y0=y<0?0:y;
int x1=(x+w)>width?width:x+w;
int y1=(y+h)>height?height:y+h;
for(int py=y0;py<y1;py++)
{
int row=py*width;
for(int px=x0;px<x1;px++)pixels[row+px]=color;
}
}

/**
 * Pixels outside the canvas are ignored silently.
 */
static void setPixel(int color,int x,int y)
{
if(x<0||y<0||x>=width||y>=height)return;
pixels[y*width+x]=color;
}

/**
 * Rounds halves upward, unlike an int cast, which truncates toward zero: 2.5 gives 3, -2.5 gives
 * -2, and -1.6 gives -2 where (int) would give -1.
 */
static int round(double v)
{
return(int)Math.floor(v+0.5);
}

/**
 * Each row's half-width is floor(sqrt(r*r - y*y + 0.6*r)); the +0.6r term widens the rows so the
 * disc looks round at small radii. Example r=2: row 0 gets floor(sqrt(5.2))=2 (5 pixels), and rows
 * plus or minus 2 get floor(sqrt(1.2))=1 (3 pixels, not a single point).
 */
static void fillDisc(int cx,int cy,int r,int color)
{
for(int y=-r;y<=r;y++)
{
int half=(int)Math.floor(Math.sqrt(Math.max(0.0,r*r-y*y+r*0.6)));
fillPixels(color,cx-half,cy+y,half*2+1,1);
}
}

/**
 * The half-width uses ry+0.5 as the vertical radius so the top and bottom rows keep some width,
 * and the rounded centre lets fractional centres such as 3.5 work. Example rx=ry=3: row 0 spans 7
 * pixels, and row 3 gives round(3*sqrt(1-9/12.25))=2, spanning 5.
 */
static void fillEllipse(double cx,double cy,int rx,int ry,int color)
{
for(int y=-ry;y<=ry;y++)
{
int half=round(rx*Math.sqrt(Math.max(0.0,1.0-(y*y)/((ry+0.5)*(ry+0.5)))));
fillPixels(color,round(cx-half),round(cy+y),half*2+1,1);
}
}

/**
 * Same row formula as fillDisc, but it paints straight to a Graphics and needs no canvas.
 */
static void fillCircle(Graphics g,int cx,int cy,int r,int color)
{
g.setColor(color);
for(int y=-r;y<=r;y++)
{
int half=(int)Math.floor(Math.sqrt(Math.max(0.0,r*r-y*y+r*0.6)));
g.fillRect(cx-half,cy+y,half*2+1,1);
}
}

static void fillRect(Graphics g,int color,int x,int y,int w,int h)
{
g.setColor(color);
g.fillRect(x,y,w,h);
}

/**
 * Integer hash mapped to [0,1): masking with 0xFFFFFFFFL reads the mixed int as unsigned before
 * dividing by 2^32. The same (x, y, s) always gives the same value, so painted tiles repeat
 * exactly, and each drawing step uses its own s to get an independent sequence.
 */
static double noise(int x,int y,int s)
{
int a=x*374761393 ^ y*668265263 ^ (s+7)*1442695041;
a=(a ^ (a>>>13))*1274126177;
a=a ^ (a>>>16);
return(a&0xFFFFFFFFL)/4294967296.0;
}

/**
 * The canvas is as wide as the longest row, and shorter rows leave their right side transparent. A
 * character's index in palette picks colours[idx], so colours needs at least as many entries as
 * palette has characters; '.' and characters not in palette are skipped.
 */
static Image buildSprite(String lines[],String palette,int colors[])
{
int h=lines.length;
int w=0;
for(int y=0;y<h;y++)if(lines[y].length()>w)w=lines[y].length();
createCanvas(w,h);
for(int y=0;y<h;y++)
{
for(int x=0;x<lines[y].length();x++)
{
char c=lines[y].charAt(x);
int idx=palette.indexOf(c);
if(c=='.'||idx<0)continue;
setPixel(colors[idx],x,y);
}
}
return toImage();
}

/**
 * Stacks a above b; the shape builders use it to join sprite parts vertically.
 */
static String[] concatRows(String a[],String b[])
{
String r[]=new String[a.length+b.length];
System.arraycopy(a,0,r,0,a.length);
System.arraycopy(b,0,r,a.length,b.length);
return r;
}

/**
 * Renders the whole alphabet once into a strip. Each character takes a 4*scale cell (3 lit columns
 * plus a 1-column gap) and 5*scale rows, and alpha is forced opaque. Only the low 8 bits of scale
 * reach the key, so scale must stay below 256 for keys to differ. Example at scale 2: glyph 3,
 * cell 4 (row 1, column 1) fills a 2x2 block at x=3*8+2=26, y=2.
 */
static Image glyphImage(int color,int scale)
{
Integer key=new Integer((color&0xFFFFFF)|(scale<<24));
Image img=(Image)glyphCache.get(key);
if(img!=null)return img;
String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.!?:x'/><+,%*";
createCanvas(alphabet.length()*4*scale,5*scale);
for(int i=0;i<alphabet.length();i++)
{
// Glyphs index by alphabet position, so glyphs must stay in the same order as the alphabet
// string, with 15 cells each read row by row in threes.
String glyph=glyphs[i];
for(int p=0;p<15;p++)
{
if(glyph.charAt(p)=='1')
{
fillPixels(0xFF000000|color,i*4*scale+(p%3)*scale,(p/3)*scale,scale,scale);
}
}
}
img=toImage();
glyphCache.put(key,img);
return img;
}

/**
 * Each character cuts its 3*scale-wide cell from the cached strip. Lowercase letters are shifted
 * to uppercase, except 'x', which has its own glyph in the alphabet. A space or an unknown
 * character draws nothing but still advances the cursor by 4*scale, so the spacing stays in line
 * with textWidth.
 */
static void drawText(Graphics g,String text,int x,int y,int color,int scale)
{
String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.!?:x'/><+,%*";
Image img=glyphImage(color,scale);
int cursor=x;
for(int i=0;i<text.length();i++)
{
char c=text.charAt(i);
if(c==' '){cursor+=4*scale;continue;}
if(c!='x'&&c>='a'&&c<='z')c=(char)(c-32);
int idx=alphabet.indexOf(c);
if(idx>=0)
{
g.drawRegion(img,idx*4*scale,0,3*scale,5*scale,
Sprite.TRANS_NONE,cursor,y,Graphics.TOP|Graphics.LEFT);
}
cursor+=4*scale;
}
}

/**
 * A shadow of 0 means no shadow; otherwise the shadow is drawn first, offset by scale pixels right
 * and down, so the main text covers it.
 */
static void drawText(Graphics g,String text,int x,int y,int color,int scale,int shadow)
{
if(shadow!=0)drawText(g,text,x+scale,y+scale,shadow,scale);
drawText(g,text,x,y,color,scale);
}

/**
 * Gives 4*scale per character minus the trailing gap; for example "AB" at scale 2 gives 2*8-2=14.
 * Spaces count like glyphs, matching drawText.
 */
static int textWidth(String text,int scale)
{
return text.length()*4*scale-scale;
}

/**
 * Draws an outline by stamping the text at the eight neighbouring offsets of out=max(1,scale/3),
 * then a drop shadow, and finally the coloured text on top. Example scale 3: out=1, and the shadow
 * sits at (+1,+4).
 */
static void drawTitleText(Graphics g,String text,int x,int y,int color,int scale)
{
int out=Math.max(1,scale/3);
for(int oy=-1;oy<=1;oy++)
for(int ox=-1;ox<=1;ox++)
{
if(ox==0&&oy==0)continue;
drawText(g,text,x+ox*out,y+oy*out,0xFF1B1028,scale);
}
drawText(g,text,x+Math.max(1,scale/2),y+Math.max(1,scale/2)+scale,0xFF1B1028,scale);
drawText(g,text,x,y,color,scale);
}

static Image[] buildSoldierFrames(int palette[])
{
// Head plus torso, 12 rows, shared by the five upright frames.
String upperBody[]=concatRows(headShape,torsoShape);
// The crouching frame shifts the head down by four blank rows and keeps two torso rows, so it stays
// 16 rows tall like the standing frames.
String crouch[]=concatRows(concatRows(new String[]{"................","................","................","................"},headShape),
new String[]{torsoShape[1],torsoShape[2],"..KBBBBBBBK.....",".KbbbKKKKbbbK..."});
// All six frames share one letter-to-colour string, so each palette must list 12 colours in the
// order K R r W H S s O o B b D.
return new Image[]{
buildSprite(concatRows(upperBody,legsStand),"KRrWHSsOoBbD",palette),
buildSprite(concatRows(upperBody,legsWalk1),"KRrWHSsOoBbD",palette),
buildSprite(concatRows(upperBody,legsWalk2),"KRrWHSsOoBbD",palette),
buildSprite(concatRows(upperBody,legsWalk3),"KRrWHSsOoBbD",palette),
buildSprite(concatRows(upperBody,legsJump),"KRrWHSsOoBbD",palette),
buildSprite(crouch,"KRrWHSsOoBbD",palette)
};
}

/**
 * Builds every theme-independent sprite. It must run before any of the frame arrays or icons are
 * read.
 */
static void init()
{
playerFrames=buildSoldierFrames(playerPalette);
barrierFrames=buildSoldierFrames(barrierPalette);
gunnerFrames=buildSoldierFrames(gunnerPalette);
gunImages=new Image[5][5];
// Makes 25 gun images, one per colour and pose; the 'g' entry of each palette is replaced with
// that weapon's colour.
for(int c=0;c<5;c++)
for(int p=0;p<5;p++)
gunImages[c][p]=buildSprite(gunShapes[p],"KgYD",new int[]{0xFF1B1028,weaponColors[c],0xFFFEE761,0xFF3A3446});

// Four six-colour palettes, matched by position to "KGgSWD".
int bodyPalettes[][]={
    {0xFF1B1028,0xFFC0502C,0xFFF08A4B,0xFFF6C49A,0xFFFFFFFF,0xFF3A3446},
    {0xFF1B1028,0xFF3E8948,0xFF63C74D,0xFFE4A672,0xFFFFFFFF,0xFF262B44},
    {0xFF1B1028,0xFF5A6988,0xFF8B9BB4,0xFFF6C49A,0xFFFFFFFF,0xFF181425},
    {0xFF1B1028,0xFFB55088,0xFFF6757A,0xFFFFD0A0,0xFFFFFFFF,0xFF3E2137}};
enemyFrames=new Image[4][];
for(int p=0;p<4;p++)
{
// Two walk frames that differ only in the appended leg rows, plus the alternate-shape frame.
enemyFrames[p]=new Image[]{
buildSprite(concatRows(bodyShape,new String[]{"..KDDK....KDDK..",".KDDDK....KDDDK."}),"KGgSWD",bodyPalettes[p]),
buildSprite(concatRows(bodyShape,new String[]{"...KDDK..KDDK...","...KDDDK.KDDDK.."}),"KGgSWD",bodyPalettes[p]),
buildSprite(bodyShapeAlt,"KGgSWD",bodyPalettes[p])};
}

// Seven colours, matched by position to "KCcWSYD".
int creaturePalette[]={0xFF1B1028,0xFFA22633,0xFFE43B44,0xFFFFFFFF,
    0xFF5A6988,0xFFFEAE34,0xFF262B44};
shellFrames=new Image[]{
buildSprite(concatRows(creatureShape,new String[]{"....KDK..KDK....","...KDDK.KDDK....","................"}),"KCcWSYD",creaturePalette),
buildSprite(concatRows(creatureShape,new String[]{".....KDK..KDK...","....KDDK.KDDK...","................"}),"KCcWSYD",creaturePalette),
buildSprite(creatureShapeAlt,"KCcWSYD",creaturePalette)};

int flyerPalette[]={0xFF1B1028,0xFF68386C,0xFFE43B44,0xFFFFFFFF};
flyerFrames=new Image[]{
buildSprite(flyerWingsUp,"KMRW",flyerPalette),
buildSprite(flyerWingsDown,"KMRW",flyerPalette)};

turretImage=buildSprite(turretPattern,"KNnR",new int[]{0xFF1B1028,0xFF5A6988,0xFF3A4466,0xFFE43B44});
int spiderPalette[]={0xFF1B1028,0xFFB55088,0xFFFFFFFF,0xFF3E2137};
spiderImages=new Image[]{
buildSprite(concatRows(spiderPattern,new String[]{"....KDK..KDK....","...KDDK..KDDK..."}),"KXWD",spiderPalette),
buildSprite(concatRows(spiderPattern,new String[]{"...KDK....KDK...","..KDDK....KDDK.."}),"KXWD",spiderPalette)};
lifeIcon=buildSprite(heartPattern,"KRW",new int[]{0xFF1B1028,0xFFE43B44,0xFFFFFFFF});

// Coins spin through half-widths r of 4, 3, 1 and 3 for types 0 to 3, so frames 1 and 3 are
// identical.
coinFrames=new Image[4];
for(int type=0;type<4;type++)
{
createCanvas(16,16);
int r=type==0?4:(type==2?1:3);
fillEllipse(8,8,r+1,7,0xFF1B1028);
// At r=1 the coin is edge-on: only the outline ellipse and a one-pixel line down the middle are
// drawn.
if(r>1)
{
fillEllipse(8,8,r,6,0xFFFEAE34);
// Inner highlight with half-width max(0,r-2): r=4 gives 2, shifted one pixel left; r=3 gives 1,
// with no shift.
fillEllipse(8-(r>2?1:0),7,Math.max(0,r-2),4,0xFFFEE761);
if(r>=3){fillPixels(0xFFB86F50,8,4,1,8);fillPixels(0xFFFEE761,7,4,1,1);}
}
else
{
fillPixels(0xFFFEE761,8,2,1,12);
}
coinFrames[type]=toImage();
}

// The fractional centre 3.5 centres the ellipses inside an even 8-pixel canvas.
createCanvas(8,8);
fillEllipse(3.5,3.5,3,3,0xFF1B1028);
fillEllipse(3.5,3.5,2,2,0xFFFEAE34);
fillPixels(0xFFFEE761,2,2,1,3);
fillPixels(0xFFB86F50,4,2,1,3);
coinIcon=toImage();
}

/**
 * Every pixel with alpha above 128 becomes opaque white and the rest become fully transparent. The
 * result is cached, so later calls for the same frame cost one lookup.
 */
static Image flashImage(Image src)
{
Image res=(Image)flashCache.get(src);
if(res!=null)return res;
int w=src.getWidth();
int h=src.getHeight();
int a[]=new int[w*h];
src.getRGB(a,0,w,0,0,w,h);
for(int i=0;i<a.length;i++)
{
if(((a[i]>>>24)&0xFF)>128)a[i]=0xFFFFFFFF;else a[i]=0;
}
res=Image.createRGBImage(a,w,h,true);
flashCache.put(src,res);
return res;
}

/**
 * Theme-dependent tiles, replaced on each loadWorld call with a new index.
 */
static Image groundTopTiles[];
static Image groundTiles[];
static Image itemBlockFrames[];
static Image weaponBlockFrames[];
static Image hazardTopFrames[];
static Image hazardFrames[];
static Image brickTile;
static Image usedBlockImage;
static Image stoneTile;
static Image pipeTopLeftImage,pipeTopRightImage;
static Image pipeLeftImage,pipeRightImage;
static Image ledgeImage;
static Image spikesImage;
/**
 * Starts at -1 so the first loadWorld call always builds.
 */
static int currentIndex=-1;

/**
 * Reads groundColors as [light, base, dark]. Pattern 5 (panel) and pattern 4 (speckle) return
 * early. Pattern 3 adds streaks and then falls through to the shared clods and flecks. Patterns 1
 * and 2 add their marks after the shared ones. variant seeds noise so each variant looks
 * different.
 */
static void paintTile(StageTheme theme,int variant)
{
int base=theme.groundColors[1],light=theme.groundColors[0],dark=theme.groundColors[2];
fillPixels(base,0,0,16,16);
if(theme.groundPattern==5)
{
fillPixels(dark,0,15,16,1);
fillPixels(dark,15,0,1,16);
fillPixels(light,0,0,16,1);
fillPixels(light,0,0,1,16);
int corners[][]={{3,3},{11,3},{3,11},{11,11}};
for(int i=0;i<4;i++)
{
fillPixels(dark,corners[i][0],corners[i][1],2,2);
fillPixels(light,corners[i][0],corners[i][1],1,1);
}
fillPixels(dark,7,5,2,6);
return;
}
if(theme.groundPattern==4)
{
for(int i=0;i<9;i++)
{
// Positions scale to 0..14, so the 2-wide dash can reach column 15 without overhang.
fillPixels(light,(int)(noise(i,variant,3)*15),(int)(noise(variant,i,4)*15),2,1);
}
for(int i=0;i<5;i++)
{
fillPixels(dark,(int)(noise(i,variant,5)*15),(int)(noise(variant,i,6)*15),1,1);
}
return;
}
if(theme.groundPattern==3)
{
for(int i=0;i<3;i++)
{
int ox=(int)(noise(i,variant,8)*12),oy=(int)(noise(variant,i,9)*12);
fillPixels(light,ox,oy,4,1);
fillPixels(light,ox+1,oy+1,2,1);
}
// Gives x values 0..12, so the 3-wide mark stays on the tile.
fillPixels(dark,(variant*5)%13,10,3,1);
}
for(int i=0;i<4;i++)
{
// Scaling by 13 keeps each 3-wide clod inside the 16-pixel tile.
int bx=(int)(noise(i,variant,1)*13),by=(int)(noise(variant,i,2)*13);
fillPixels(dark,bx,by+1,3,2);
fillPixels(dark,bx+1,by,1,1);
fillPixels(light,bx,by+1,1,1);
}
for(int i=0;i<9;i++)
{
int fx=(int)(noise(i,variant,7)*16),fy=(int)(noise(variant,i,8)*16);
fillPixels(i%2!=0?light:dark,fx,fy,1,1);
}
if(theme.groundPattern==1)
{
// Dots on rows 3, 8 and 13 wherever (x+y+variant)%7<2, forming a diagonal pattern that shifts with
// variant.
for(int y=3;y<16;y+=5)
for(int x=0;x<16;x++)
if((x+y+variant)%7<2)fillPixels(light,x,y,1,1);
}
if(theme.groundPattern==2)
{
// The stripe row moves with variant: variant 3 puts the dark line at row 9 and the light line at
// row 10. Variant 5 puts the dark line at row 15, and the light line falls off the canvas, where
// fillPixels clips it.
fillPixels(dark,0,(variant*3)%16,16,1);
fillPixels(light,0,(variant*3)%16+1,16,1);
}
}

/**
 * Paints a surface layer over a tile that is already on the canvas. Each column gets a depth: body
 * colour fills rows 0 to depth-1 and the face colour marks row depth, which gives the edge its
 * profile. Example style 0, variant 0: ramp=x%6 gives depths 3,4,5,6,5,4 repeating.
 */
static void paintGroundTop(StageTheme theme,int variant)
{
int rim=theme.surfaceColors[0],body=theme.surfaceColors[1],face=theme.surfaceColors[2];
for(int x=0;x<16;x++)
{
int depth;
switch(theme.surfaceStyle)
{
case 1:depth=4+round(Math.sin((x+variant*5)*0.9)*1.4)+(noise(x,variant,9)<0.18?2:0);break;
case 2:depth=3+round(Math.sin((x+variant*4)*0.5));break;
// d runs from -3.5 to 3.5 over 8 columns. d=0.5 gives round(3.97/1.6)=2 (depth 5) and d=3.5 gives
// round(1.94/1.6)=1 (depth 4), which makes a scalloped edge.
case 3:{double d=((x+variant*4)%8)-3.5;depth=3+round(Math.sqrt(Math.max(0,16.0-d*d))/1.6);}break;
case 4:depth=3+(noise(x,variant,11)<0.3?1:0)+(x%5==2?2:0);break;
case 5:depth=4;break;
case 0:
{
int ramp=(x+variant*3)%6;
depth=3+(ramp<3?ramp:6-ramp);
}break;
default:depth=3+(noise(x,variant,12)<0.25?1:0);break;
}
fillPixels(body,x,0,1,depth);
fillPixels(face,x,depth,1,1);
}
// The rim row is drawn after the column fills so that it stays on top.
fillPixels(rim,0,0,16,1);
for(int i=0;i<5;i++)fillPixels(rim,(int)(noise(i,variant,13)*15),1+i%2,1,1);
if(theme.surfaceStyle==0)
{
for(int i=0;i<4;i++)
{
int fx=(int)(noise(i,variant,14)*15);
fillPixels(face,fx,2,1,1);fillPixels(rim,fx,0,1,1);
}
}
if(theme.surfaceStyle==5)
{
// Rows 1 and 2 get a two-colour pattern switching every 4 pixels along diagonals; the rim is then
// redrawn because setPixel covered none of row 0 but the pattern must sit under it.
for(int x=0;x<16;x++)
for(int y=1;y<3;y++)
setPixel((((x+y)>>2)%2!=0)?0xFF262B44:0xFFFEAE34,x,y);
fillPixels(rim,0,0,16,1);
}
if(theme.surfaceStyle==4)
for(int i=0;i<3;i++)fillPixels(0xFFFEAE34,(int)(noise(i,variant,15)*14),1,1,1);
}

/**
 * A 27-step shading ramp across a cylinder's width. Out-of-range depths are clamped to the end
 * entries.
 */
static int colorAt(int depth,int light,int base,int deep)
{
int ramp[]={0xFF1B1028,deep,base,light,light,0xFFFFFFFF,light,base,base,base,base,base,base,deep,base,deep,deep,deep,deep,base,deep,deep,deep,deep,deep,deep,0xFF1B1028};
if(depth<0)depth=0;
if(depth>=ramp.length)depth=ramp.length-1;
return ramp[depth];
}

/**
 * strong builds the cap piece, with a black top row and two bottom rows; otherwise it builds the
 * shaft. The cap maps column x to ramp index round(x*26/31), or (x+16)*26/31 when mirrored, so the
 * left image covers indices 0 to 13 and the right image 13 to 26. The shaft reads src=x-2 (or x+14
 * when mirrored), leaving two transparent columns at each outer edge, so the shaft is narrower
 * than the cap.
 */
static Image buildEdgeImage(StageTheme theme,boolean strong,boolean mirrored)
{
int light=theme.pipeColors[0],base=theme.pipeColors[1],deep=theme.pipeColors[2];
createCanvas(16,16);
if(strong)
{
for(int x=0;x<16;x++)
fillPixels(colorAt(round((mirrored?x+16:x)*26/31.0),light,base,deep),x,1,1,13);
fillPixels(0xFF1B1028,0,0,16,1);
fillPixels(0xFF1B1028,0,14,16,2);
if(!mirrored)fillPixels(0xFF1B1028,0,0,1,16);else fillPixels(0xFF1B1028,15,0,1,16);
}
else
{
for(int x=0;x<16;x++)
{
int src=mirrored?x+14:x-2;
if(src<0||src>27)continue;
fillPixels(colorAt(round(src*26/27.0),light,base,deep),x,0,1,16);
}
if(!mirrored)fillPixels(0xFF1B1028,2,0,1,16);else fillPixels(0xFF1B1028,13,0,1,16);
}
return toImage();
}

/**
 * Does nothing when index is already loaded. Otherwise it repaints every theme tile.
 * StageTheme.worlds[index] must exist.
 */
static void loadWorld(int index)
{
if(currentIndex==index)return;
currentIndex=index;
StageTheme theme=StageTheme.worlds[index];
groundTopTiles=new Image[4];
groundTiles=new Image[4];
for(int f=0;f<4;f++)
{
createCanvas(16,16);
// Top and plain ground tiles use different variant seeds, 11+f and 3+f, so the two sets differ.
paintTile(theme,f+11);
paintGroundTop(theme,f);
groundTopTiles[f]=toImage();
createCanvas(16,16);
paintTile(theme,f+3);
groundTiles[f]=toImage();
}

int brickDark=theme.brickColors[0],brickMid=theme.brickColors[1],brickLight=theme.brickColors[2];
createCanvas(16,16);
fillPixels(brickLight,0,0,16,16);
// Four 4-pixel brick courses; odd rows start 4 pixels left for a staggered bond. Bricks are 7 wide
// on an 8-pixel pitch, so a 1-pixel gap of brickLight shows between them. Only bricks starting
// inside the tile get a dark left edge; in row 1, the brick at bx=-4 is clipped to columns 0 to 3
// with no edge.
for(int row=0;row<4;row++)
{
int xo=(row%2)*4;
for(int bx=-xo;bx<16;bx+=8)
{
int x0=Math.max(0,bx),x1=Math.min(16,bx+7);
if(x1>x0)
{
fillPixels(brickMid,x0,row*4,x1-x0,3);
fillPixels(brickDark,x0,row*4,x1-x0,1);
if(bx>=0)fillPixels(brickDark,x0,row*4,1,3);
}
}
}
for(int i=0;i<5;i++)fillPixels(brickLight,(int)(noise(i,1,20)*15),(int)(noise(i,2,21)*15),1,1);
brickTile=toImage();

itemBlockFrames=new Image[4];weaponBlockFrames=new Image[4];
// Item blocks: type 1 and type 3 each have their own band colour, and types 0 and 2 share white;
// type 0 and type 2 each have their own outline, and types 1 and 3 share a third.
for(int type=0;type<4;type++)
{
createCanvas(16,16);
fillPixels(0xFF1B1028,0,0,16,16);
fillPixels(0xFFFEAE34,1,1,14,14);
fillPixels(0xFFFEE761,1,1,14,1);
fillPixels(0xFFFEE761,1,1,1,14);
fillPixels(0xFFC26A28,1,14,14,1);
fillPixels(0xFFC26A28,14,1,1,14);
int spark[][]={{2,2},{12,2},{2,12},{12,12}};
for(int i=0;i<4;i++){fillPixels(0xFF8A4A1C,spark[i][0],spark[i][1],2,2);fillPixels(0xFFFFF6C4,spark[i][0],spark[i][1],1,1);}
int band=type==1?0xFFFEE761:(type==3?0xFFE8F4FF:0xFFFFFFFF);
int outline=type==0?0xFFF77622:(type==2?0xFFB55088:0xFFE43B44);
fillPixels(0xFF1B1028,7,3,2,1);
fillPixels(0xFF1B1028,6,4,4,1);
fillPixels(0xFF1B1028,5,5,6,1);
fillPixels(0xFF1B1028,4,6,8,4);
fillPixels(0xFF1B1028,5,10,6,1);
fillPixels(0xFF1B1028,6,11,4,1);
fillPixels(0xFF1B1028,7,12,2,1);
fillPixels(outline,7,4,2,1);
fillPixels(outline,6,5,4,1);
fillPixels(outline,5,6,6,4);
fillPixels(outline,6,10,4,1);
fillPixels(outline,7,11,2,1);
fillPixels(band,6,6,2,2);
fillPixels(band,7,5,1,1);
itemBlockFrames[type]=toImage();

createCanvas(16,16);
fillPixels(0xFF1B1028,0,0,16,16);
fillPixels(0xFF5A6988,1,1,14,14);
fillPixels(0xFF8B9BB4,1,1,14,1);
fillPixels(0xFF8B9BB4,1,1,1,14);
fillPixels(0xFF3A4466,1,14,14,1);
fillPixels(0xFF3A4466,14,1,1,14);
// (x>>1)%2 alternates every 2 pixels, and the bottom row uses the inverse of the top.
for(int x=2;x<14;x++)
{
fillPixels((x>>1)%2!=0?0xFFFEAE34:0xFF1B1028,x,2,1,1);
fillPixels((x>>1)%2!=0?0xFF1B1028:0xFFFEAE34,x,13,1,1);
}
// Weapon blocks for types 1 and 2 share one stripe colour, and types 0 and 3 share another.
int stripe=(type==1||type==2)?0xFFFF6A6A:0xFFE43B44;
fillPixels(0xFF1B1028,3,5,10,6);
fillPixels(stripe,4,6,8,1);
fillPixels(stripe,5,7,6,1);
fillPixels(stripe,6,8,4,1);
fillPixels(stripe,7,9,2,1);
fillPixels(0xFFFFFFFF,7,6,2,1);
fillPixels(0xFFFFFFFF,4,5,1,1);
fillPixels(0xFFFFFFFF,11,5,1,1);
weaponBlockFrames[type]=toImage();
}

createCanvas(16,16);
fillPixels(0xFF1B1028,0,0,16,16);
fillPixels(0xFF9C5F35,1,1,14,14);
fillPixels(0xFFC98A52,1,1,14,1);
fillPixels(0xFFC98A52,1,1,1,14);
fillPixels(0xFF6E3D24,1,14,14,1);
fillPixels(0xFF6E3D24,14,1,1,14);
fillPixels(0xFF4A2414,2,2,2,2);
fillPixels(0xFF4A2414,12,2,2,2);
fillPixels(0xFF4A2414,2,12,2,2);
fillPixels(0xFF4A2414,12,12,2,2);
usedBlockImage=toImage();

// Bevelled stone using stoneColors as [light, mid, dark]: light on the top and left, dark on the
// bottom and right, with the corner pixels set by hand so the two bevels meet.
int p1=theme.stoneColors[0],p2=theme.stoneColors[1],p3=theme.stoneColors[2];
createCanvas(16,16);
fillPixels(p2,0,0,16,16);
fillPixels(p1,0,0,16,2);
fillPixels(p1,0,0,2,16);
fillPixels(p3,0,14,16,2);
fillPixels(p3,14,0,2,16);
fillPixels(p1,14,0,1,1);
fillPixels(p3,0,15,1,1);
fillPixels(p3,1,14,1,1);
fillPixels(p1,5,5,6,1);
fillPixels(p1,5,5,1,6);
fillPixels(p3,5,10,6,1);
fillPixels(p3,10,5,1,6);
fillPixels(0xFF1B1028,0,0,1,1);
stoneTile=toImage();

pipeTopLeftImage=buildEdgeImage(theme,true,false);
pipeTopRightImage=buildEdgeImage(theme,true,true);
pipeLeftImage=buildEdgeImage(theme,false,false);
pipeRightImage=buildEdgeImage(theme,false,true);

createCanvas(16,16);
int wall=theme.ledgeColors[0],gap=theme.ledgeColors[1];
// surfaceStyle 3 gets a scalloped ledge whose depth is round(sqrt(14-d*d)/1.4): 3 at d=0.5 and 1
// at d=3.5, so the top edge sits at rows 0 to 2. Other styles get a flat strip with notches every
// 5 pixels.
if(theme.surfaceStyle==3)
{
for(int x=0;x<16;x++)
{
double d=(x%8)-3.5;
int depth=round(Math.sqrt(Math.max(0,14.0-d*d))/1.4);
fillPixels(0xFF1B1028,x,3-depth,1,9+depth);
fillPixels(wall,x,4-depth,1,6+depth);
fillPixels(gap,x,9,1,1);
}
}
else
{
fillPixels(0xFF1B1028,0,0,16,7);
fillPixels(wall,0,1,16,4);
fillPixels(0xFFFFFFFF,0,1,16,1);
fillPixels(gap,0,4,16,2);
for(int x=1;x<16;x+=5)
{
fillPixels(0xFF1B1028,x,2,2,2);
fillPixels(gap,x,2,1,1);
}
}
ledgeImage=toImage();

createCanvas(16,16);
// Four spikes, 4 pixels apart. Half-width grows from 1 at the tip to round(7*0.55)=4 at the base,
// so neighbouring bases overlap. The tip row is outline only.
for(int i=0;i<4;i++)
{
int xo=i*4;
for(int y=0;y<7;y++)
{
int hw=Math.max(1,round((y+1)*0.55));
fillPixels(0xFF1B1028,xo+2-hw,9+y,hw*2,1);
if(y>0)fillPixels(y<3?0xFFFFFFFF:0xFFC0CBDC,xo+2-hw+1,9+y,Math.max(1,hw*2-2),1);
}
}
fillPixels(0xFF1B1028,0,15,16,1);
fillPixels(0xFF8B9BB4,0,14,16,1);
spikesImage=toImage();

// hazardColors needs at least three entries; [0] marks the surface and flecks, [1] fills, and [2]
// streaks the deep frames.
int fire[]=theme.hazardColors;
hazardTopFrames=new Image[4];
for(int f=0;f<4;f++)
{
createCanvas(16,16);
for(int x=0;x<16;x++)
{
// A sine with a period of about 8 columns; shifting 4 columns per frame moves the wave about half
// a period, and the four frames loop.
int top=3+round(Math.sin((x+f*4)*0.785)*1.5);
fillPixels(fire[0],x,top,1,2);
fillPixels(fire[1],x,top+2,1,16);
}
for(int i=0;i<3;i++)
{
int fx=(int)(noise(i,f,30)*14),fy=7+(int)(noise(f,i,31)*7);
fillPixels(fire[0],fx,fy,2,1);
}
// hazardType 2 adds a white dash whose x steps 0, 5, 10, 1 across the frames.
if(theme.hazardType==2)fillPixels(0xFFFFFFFF,(f*5)%14,4,2,1);
hazardTopFrames[f]=toImage();
}

hazardFrames=new Image[2];
for(int f=0;f<2;f++)
{
createCanvas(16,16);
fillPixels(fire[1],0,0,16,16);
for(int i=0;i<4;i++)
{
int fx=(int)(noise(i,f,32)*14),fy=(int)(noise(f,i,33)*14);
fillPixels(fire[2],fx,fy,3,1);
fillPixels(fire[0],fx+((f+i)%3),fy+3,1,1);
}
hazardFrames[f]=toImage();
}

// Drops the cached scenery images for every theme; decorImage rebuilds them on demand.
sceneCache.clear();
}

/**
 * Draws all outlines (radius+1) before any fills, so overlapping circles merge into one outlined
 * clump. Highlights of radius max(1,r-3) are offset by (-1,-2) in colour c1 over the c2 fill. With
 * stars set, c3 dots go on a 4-pixel grid in the upper half of each circle, within radius-2, with
 * alternate grid rows shifted 2 pixels.
 */
static void drawOrbs(int r[][],int c1,int c2,int c3,boolean stars)
{
for(int i=0;i<r.length;i++)
fillDisc(r[i][0],r[i][1],r[i][2]+1,0xFF1B1028);
for(int i=0;i<r.length;i++)
fillDisc(r[i][0],r[i][1],r[i][2],c2);
for(int i=0;i<r.length;i++)
fillDisc(r[i][0]-1,r[i][1]-2,Math.max(1,r[i][2]-3),c1);
if(stars)
{
for(int s=0;s<r.length;s++)
{
int cx=r[s][0],cy=r[s][1],rad=r[s][2];
for(int y=-rad+2;y<rad-1;y+=4)
for(int x=-rad+2;x<rad-1;x+=4)
if(x*x+y*y<(rad-2)*(rad-2)&&y<1)
setPixel(c3,cx+x+(((y/4)&1)*2),cy+y);
}
}
}

static Hashtable sceneCache=new Hashtable();

// Scenery sprite of the given kind, tinted for the theme; cached per kind and theme.
static Image decorImage(int type,int themeIndex)
{
// Key is type*16+themeIndex, so themeIndex must stay below 16 or keys from different types collide.
Integer key=new Integer(type*16+themeIndex);
Image img=(Image)sceneCache.get(key);
if(img!=null)return img;
StageTheme theme=StageTheme.worlds[themeIndex];

// Each case sizes its own canvas; a type without a case falls to default, the largest canvas, 56
// by 46.
switch(type)
{
case 0:
    createCanvas(26,36);
    fillPixels(0xFF1B1028,10,18,6,18);
    fillPixels(0xFF8A4A2A,11,18,4,18);
    fillPixels(0xFFB8703A,11,18,1,18);
    fillPixels(0xFF5A2C18,14,22,1,14);
    drawOrbs(new int[][]{{13,11,10},{6,16,6},{20,16,6}},
        0xFF9EE060,0xFF5FB83C,0xFFC8F090,true);
    break;

case 1:
    createCanvas(36,16);
    drawOrbs(new int[][]{{8,10,6},{18,8,8},{28,10,6}},
        theme.midColors[2],theme.midColors[0],0xFFC8F090,true);
    fillPixels(0xFF1B1028,1,15,34,1);
    break;

case 2:
    createCanvas(24,14);
    fillPixels(0xFF1B1028,0,2,24,4);fillPixels(0xFF9C5F35,1,3,22,2);
    fillPixels(0xFF1B1028,0,7,24,3);fillPixels(0xFFC98A52,1,8,22,1);
    fillPixels(0xFF1B1028,2,9,3,5);fillPixels(0xFF5A3A22,3,9,1,5);
    fillPixels(0xFF1B1028,19,9,3,5);fillPixels(0xFF5A3A22,20,9,1,5);
    fillPixels(0xFF1B1028,3,5,2,2);fillPixels(0xFF1B1028,19,5,2,2);
    break;

case 3:
    createCanvas(8,10);
    fillPixels(0xFF2F7A2B,3,4,1,6);
    fillPixels(0xFF5FB83C,4,7,2,1);
    {
    int petalColors[]={0xFFE43B44,0xFFF6757A,0xFFFFFFFF,0xFFB55088};
    // themeIndex%4 cycles the flower colour through the four entries.
    int petal=petalColors[themeIndex%4];
    fillPixels(0xFF1B1028,1,0,5,5);
    fillPixels(petal,2,0,3,5);
    fillPixels(petal,1,1,5,3);
    fillPixels(0xFFFEE761,3,2,1,1);
    }
    break;

case 4:
    createCanvas(10,10);
    fillPixels(0xFF1B1028,0,1,10,9);
    fillPixels(0xFFE43B44,1,2,8,7);
    fillPixels(0xFFFEE761,4,2,2,7);
    fillPixels(0xFFFEE761,1,4,8,1);
    fillPixels(0xFF1B1028,3,0,1,2);
    fillPixels(0xFF1B1028,6,0,1,2);
    fillPixels(0xFFFF8A8A,1,2,2,1);
    break;

case 5:
    createCanvas(14,26);
    fillPixels(0xFF1B1028,4,0,6,26);
    fillPixels(0xFF3F8A35,5,1,4,25);
    fillPixels(0xFF63C74D,5,1,1,25);
    fillPixels(0xFF1B1028,0,8,4,10);
    fillPixels(0xFF3F8A35,1,9,3,6);
    fillPixels(0xFF1B1028,10,4,4,10);
    fillPixels(0xFF3F8A35,10,5,3,6);
    for(int s=3;s<24;s+=4)fillPixels(0xFFFFF0B8,7,s,1,1);
    fillPixels(0xFFE43B44,6,0,2,1);
    break;

case 6:
    createCanvas(16,10);
    fillEllipse(8,6,7,4,0xFF1B1028);
    fillEllipse(8,6,6,3,theme.stoneColors[1]);
    fillEllipse(6,5,3,1,theme.stoneColors[0]);
    fillPixels(theme.stoneColors[2],9,7,4,1);
    break;

case 7:
    createCanvas(16,12);
    fillEllipse(8,7,7,5,0xFF1B1028);
    fillEllipse(8,7,6,4,theme.stoneColors[1]);
    fillPixels(theme.stoneColors[0],4,4,5,1);
    fillPixels(0xFF1B1028,5,6,2,2);
    fillPixels(0xFF1B1028,9,6,2,2);
    fillPixels(0xFF1B1028,7,9,2,1);
    break;

case 8:
    createCanvas(28,34);
    for(int y=0;y<24;y++)
    {
        // The trunk sways by up to 2 pixels following a sine along its height, and every third row
        // uses a darker shade.
        int xc=12+round(Math.sin(y*0.12)*2.0);
        fillPixels(0xFF1B1028,xc-1,10+y,5,1);
        fillPixels(y%3!=0?0xFFA8783E:0xFF7A5428,xc,10+y,3,1);
    }
    {
        int claw[][]={{-1,0},{1,0},{-1,1},{1,1},{0,-1}};
        // Five branches fan out from (13,9). Pass 0 stamps 3x3 outline blocks and pass 1 colours
        // the centre pixels, so no outline covers a coloured pixel. The vertical step
        // round(d*d/12) curves each branch, reaching 8 at d=10; the upward branch rises d/2
        // instead.
        for(int pass=0;pass<2;pass++)
        for(int c=0;c<5;c++)
        for(int d=0;d<11;d++)
        {
            int dx=claw[c][0],dy=claw[c][1];
            int x=13+dx*d,y=9+dy*round(d*d/12.0)+(dy<0?-(d/2):0);
            if(pass==0)fillPixels(0xFF1B1028,x-1,y-1,3,3);
            else setPixel(d%2!=0?0xFF5FB83C:0xFF2F7A2B,x,y);
        }
    }
    fillDisc(13,10,2,0xFF6E3D24);
    break;

case 9:
    createCanvas(14,18);
    // Odd theme indices get one blade tint pair and even indices get the other.
    int bladeLight=themeIndex%2!=0?0xFFD09CF6:0xFF9EF3FF;
    int bladeDark=themeIndex%2!=0?0xFF8A50C0:0xFF2CA8C5;
    // Each pair is {x, height}. Blades widen to a half-width of 3 over their first rows, and all
    // of them end at row 16, above the base line on row 17.
    int b[][]={{2,9},{6,16},{10,11}};
    for(int bb=0;bb<3;bb++)
    for(int b3=0;b3<b[bb][1];b3++)
    {
        int hw=b3<3?b3:3;
        fillPixels(0xFF1B1028,b[bb][0]-hw,17-b[bb][1]+b3,hw*2+2,1);
        fillPixels(bladeDark,b[bb][0]-hw+1,17-b[bb][1]+b3,hw*2,1);
        fillPixels(bladeLight,b[bb][0],17-b[bb][1]+b3,1,1);
    }
    fillPixels(0xFF1B1028,0,17,14,1);
    break;

case 10:
    createCanvas(12,12);
    fillPixels(0xFF1B1028,4,5,4,7);
    fillPixels(0xFFE8E0D0,5,5,2,7);
    fillEllipse(6,4,5,3,0xFF1B1028);
    fillEllipse(6,4,4,2,0xFF2CE8F5);
    fillPixels(0xFFFFFFFF,4,3,1,1);
    fillPixels(0xFFFFFFFF,8,4,1,1);
    break;

case 11:
    createCanvas(18,30);
    fillPixels(0xFF1B1028,7,24,4,6);fillPixels(0xFF6E3D24,8,24,2,6);
    for(int lv=0;lv<3;lv++)
    {
        int ly=lv*7;
        for(int y=0;y<11;y++)
        {
            // Three tiers, 7 rows apart and 11 rows tall; the half-width 1+(y+2*lv)*0.75 is capped
            // at 8, so lower tiers start wider. Example lv=2, y=10: 11.5 truncates to 11 and is
            // capped to 8.
            int hw=Math.min(8,(int)(1.0+(y+lv*2)*0.75));
            fillPixels(0xFF1B1028,9-hw-1,ly+y,hw*2+2,1);
            fillPixels(y<3?0xFFFFFFFF:(y%3!=0?0xFF346A70:0xFF4C8A8C),9-hw,ly+y,hw*2,1);
        }
    }
    break;

case 12:
    createCanvas(14,20);
    fillDisc(7,14,5,0xFF1B1028);
    fillDisc(7,14,4,0xFFFFFFFF);
    fillDisc(7,6,4,0xFF1B1028);
    fillDisc(7,6,3,0xFFFFFFFF);
    fillPixels(0xFF1B1028,5,5,1,1);
    fillPixels(0xFF1B1028,8,5,1,1);
    fillPixels(0xFFF77622,7,7,3,1);
    fillPixels(0xFF1B1028,3,1,8,2);
    fillPixels(0xFF1B1028,4,0,6,2);
    fillPixels(0xFFE43B44,4,10,6,1);
    fillPixels(0xFF1B1028,7,13,1,1);
    fillPixels(0xFF1B1028,7,16,1,1);
    break;

case 13:
    createCanvas(18,12);
    for(int pass=0;pass<2;pass++)
    for(int a=0;a<5;a++)
    {
        // Five blades at -1.2 to 1.2 radians in steps of 0.6, rising from (9,11). The outline pass
        // finishes before the colour pass, as in case 8.
        double ang=-1.2+a*0.6;
        for(int d=0;d<9;d++)
        {
            int x=9+round(Math.sin(ang)*d),y=11-round(Math.cos(ang)*d*1.1);
            if(pass==0)fillPixels(0xFF1B1028,x-1,y,3,1);
            else setPixel(d%2!=0?0xFF6AC03A:0xFF2F7A2B,x,y);
        }
    }
    break;

case 14:
    createCanvas(16,12);
    fillEllipse(8,8,7,4,0xFF1B1028);
    fillEllipse(8,8,6,3,0xFF502C3A);
    fillEllipse(8,6,3,1,0xFFFEAE34);
    fillPixels(0xFFFEE761,7,6,2,1);
    break;

case 15:
    createCanvas(10,30);
    fillPixels(0xFF1B1028,4,6,3,24);fillPixels(0xFFC0A050,5,6,1,24);
    fillPixels(0xFF1B1028,2,26,7,4);fillPixels(0xFFFFD25A,3,27,5,2);
    fillPixels(0xFF1B1028,1,0,9,7);fillPixels(0xFFFFF4C2,2,1,7,5);
    fillPixels(0xFFFFFFFF,3,2,2,2);
    break;

case 16:
    createCanvas(14,26);
    fillPixels(0xFF1B1028,1,0,3,26);fillPixels(0xFFC0CBDC,2,0,1,26);
    for(int bl=0;bl<9;bl++)
    {
        // len shrinks from 10 to 2 as bl increases, so the shape tapers toward row 9.
        int len=10-bl;
        fillPixels(0xFF1B1028,3,1+bl,len+1,1);
        fillPixels(themeIndex%2!=0?0xFFE43B44:0xFF2CE8F5,4,1+bl,Math.max(0,len-1),1);
    }
    break;

case 17:
    createCanvas(14,14);
    fillPixels(0xFF1B1028,0,0,14,14);
    fillPixels(0xFFA8783E,1,1,12,12);
    fillPixels(0xFF7A5428,1,6,12,2);
    fillPixels(0xFFC89A5A,1,1,12,1);
    for(int wb=1;wb<13;wb++)fillPixels(0xFF7A5428,wb,wb,1,1);
    break;

case 18:
    createCanvas(12,14);
    fillPixels(0xFF1B1028,0,0,12,14);
    fillPixels(0xFF3E8948,1,1,10,12);
    fillPixels(0xFF63C74D,2,1,2,12);
    fillPixels(0xFF1B1028,1,4,10,1);fillPixels(0xFF1B1028,1,9,10,1);
    fillPixels(0xFFFEE761,5,6,2,2);
    break;

case 19:
    createCanvas(12,32);
    fillPixels(0xFF1B1028,5,4,3,28);fillPixels(0xFF8B9BB4,6,4,1,28);
    // Crossbars at rows 10, 16 and 22.
    for(int bg=10;bg<28;bg+=6)fillPixels(0xFF1B1028,2,bg,9,1);
    fillDisc(6,3,3,0xFF1B1028);fillDisc(6,3,2,0xFFE43B44);
    fillPixels(0xFFFFFFFF,5,2,1,1);
    break;

default:
    createCanvas(56,46);
    fillPixels(0xFF1B1028,4,16,48,30);
    fillPixels(theme.stoneColors[1],5,17,46,29);fillPixels(theme.stoneColors[0],5,17,46,2);
    for(int ps=21;ps<46;ps+=5)fillPixels(theme.stoneColors[2],5,ps,46,1);
    for(int px=4;px<52;px+=8){fillPixels(0xFF1B1028,px,10,6,7);fillPixels(theme.stoneColors[1],px+1,11,4,6);fillPixels(theme.stoneColors[0],px+1,11,4,1);}
    fillPixels(0xFF1B1028,22,28,12,18);fillPixels(0xFF1B1028,23,29,10,17);
    fillPixels(0xFF3A3446,24,30,8,16);fillPixels(0xFF1B1028,27,0,2,12);
    for(int b2=0;b2<6;b2++)fillPixels(0xFFE43B44,29,1+b2,9-b2,1);
    fillPixels(0xFFFEE761,30,3,2,2);
    break;
}

Image result=toImage();
sceneCache.put(key,result);
return result;
}

static Image skyImage;
static Image hillsFarImage;
static Image hillsNearImage;
static Image cloudImage;
static int hillsFarOffset;
static int hillsNearOffset;
/**
 * The background is rebuilt only when index, w or h changes; groundY is not part of this check.
 */
static int cachedSceneIndex=-1,cachedWidth=-1,cachedHeight=-1;

static int cloudX[]=new int[3];
static int cloudY[]=new int[3];

/**
 * The sky is filled in three bands split at groundY+72 and groundY+140; the bands clip if they run
 * past h. Over the 6 rows above each split, pixels of the next band are scattered: every 4th pixel
 * in the first three rows and every 2nd in the last three, so the blend gets denser toward the
 * edge. skyColors needs three entries.
 */
static void buildBackground(int index,int w,int h,int groundY)
{
if(cachedSceneIndex==index&&cachedWidth==w&&cachedHeight==h)return;
cachedSceneIndex=index;
cachedWidth=w;
cachedHeight=h;

skyImage=null;hillsFarImage=null;hillsNearImage=null;cloudImage=null;
StageTheme theme=StageTheme.worlds[index];

createCanvas(w,h);
int sky[]=theme.skyColors;
int b1=groundY+72,b2=groundY+140;
fillPixels(sky[0],0,0,w,b1);
fillPixels(sky[1],0,b1,w,b2-b1);
fillPixels(sky[2],0,b2,w,h-b2);
int boundaries[]={b1,b2};
for(int b=0;b<2;b++)
{
int edge=boundaries[b];
for(int y=-6;y<0;y++)
for(int x=0;x<w;x++)
{
boolean gap=(y+6)<3?((x+y+64)%4==0):((x+y+64)%2==0);
if(gap)setPixel(sky[b+1],x,edge+y);
}
}
// A skyColor of 0 means no dots; otherwise dots go every 8 pixels, with alternate rows shifted by
// 4.
if(theme.skyColor!=0)
{
for(int y=6;y<h;y+=8)
for(int x=2+((y/8)&1)*4;x<w;x+=8)
setPixel(theme.skyColor,x,y);
}
if(theme.hasStars)
{
// The fixed seed places the 90 stars the same way on every build. Roughly one in ten stars gets a
// four-pixel cross.
XorShiftRandom rnd=new XorShiftRandom(99);
for(int i=0;i<90;i++)
{
int sx=(int)(rnd.nextDouble()*w),sy=(int)(rnd.nextDouble()*(groundY+150));
setPixel(rnd.nextDouble()<0.2?0xFFFEE761:0xFFC0CBDC,sx,sy);
if(rnd.nextDouble()<0.1){setPixel(0xFFFFFFFF,sx-1,sy);setPixel(0xFFFFFFFF,sx+1,sy);setPixel(0xFFFFFFFF,sx,sy-1);setPixel(0xFFFFFFFF,sx,sy+1);}
}
// crescent: a second disc in the sky colour cuts into the first
fillDisc(w-50,groundY+40,12,0xFFFFF4C2);
fillDisc(w-55,groundY+36,11,sky[0]);
}
if(index==1) // large sun crossed by sky-coloured stripes
{
fillDisc(w-66,groundY+110,22,0xFFFFE08A);
fillDisc(w-66,groundY+110,18,0xFFFFF4C2);
// Stripes of the middle sky colour, 2 rows tall every 5 rows, cut across the sun.
for(int y=groundY+96;y<groundY+132;y+=5)
fillPixels(sky[1],w-96,y,60,2);
}
if(index==5)
for(int i=0;i<50;i++)
setPixel(0xFFE43B44,(int)(noise(i,1,40)*w),(int)(noise(i,2,41)*(groundY+140)));
// Every pixel's alpha is forced to opaque, and the image is created without alpha processing, so
// the sky has no transparent holes.
for(int i=0;i<pixels.length;i++)pixels[i]|=0xFF000000;
skyImage=Image.createRGBImage(pixels,w,h,false);
pixels=null;

// Seeded by index so each world's layout repeats. The draws are used in a fixed order (two
// discarded, far phase, near phase, then cloud positions), so reordering them changes the layout.
XorShiftRandom rnd=new XorShiftRandom(index*31+5);
rnd.nextDouble();rnd.nextDouble();
int farAmp=theme.farHillStyle==5?40:(theme.farHillStyle==11?40:26);
int farBase=theme.farHillStyle==7?150:132;
hillsFarImage=buildHillLayer(theme.farHillStyle,theme.farColors,farBase,farAmp,rnd.nextDouble()*6.0);
// lastOffset must be read right after each buildHillLayer call, because the next call overwrites
// it.
hillsFarOffset=lastOffset;
int nearAmp=theme.nearHillStyle==9?22:(theme.nearHillStyle==11?36:16);
int nearBase=theme.nearHillStyle==8?186:(theme.nearHillStyle==11?176:180);
hillsNearImage=buildHillLayer(theme.nearHillStyle,theme.midColors,nearBase,nearAmp,rnd.nextDouble()*6.0+3.0);
hillsNearOffset=lastOffset;

if(theme.hasClouds)
{
// Five overlapping white discs plus flat shaded strips along the base form the cloud.
createCanvas(36,24);
int cx=17,cy=11;
int rays[][]={{0,0,9},{-11,4,6},{11,4,7},{-4,-4,6},{6,-3,6}};
for(int i=0;i<rays.length;i++)fillDisc(cx+rays[i][0],cy+rays[i][1],rays[i][2],0xFFFFFFFF);
fillPixels(0xFFD6ECFA,cx-15,cy+8,32,3);
fillPixels(0xFFBCDCF4,cx-12,cy+10,26,2);
fillPixels(0xFFFFFFFF,cx-15,cy+7,32,1);
cloudImage=toImage();
// Clouds sit about 85 pixels apart plus 0 to 29 of jitter, with y from 14 to 73.
for(int i=0;i<3;i++){cloudX[i]=i*85+(int)(rnd.nextDouble()*30);cloudY[i]=14+(int)(rnd.nextDouble()*60);}
}
}

/**
 * Rows cropped off the top of the last hill layer; the caller adds it back as the layer's y
 * position.
 */
static int lastOffset;
/**
 * Builds a 256-wide layer that tiles horizontally. The angle a spans a full 2*PI over the width,
 * so the integer-multiple sines wrap seamlessly, and the ridge neighbour checks wrap too. dx snaps
 * x to 4-pixel steps, giving a blocky ridge. The image is 224-top tall, with top being the highest
 * ridge point minus 2, except for style 7.
 */
static Image buildHillLayer(int style,int colors[],int base,int amp,double phase)
{
int fill=colors[0],detail=colors[1],highlight=colors[2];
int ridgeY[]=new int[256];
int minY=224;
for(int x=0;x<256;x++)
{
int dx=x-(x%4);
double a=dx*Math.PI*2.0/256.0;
int yy;
switch(style)
{
case 0:yy=base-round((Math.sin(a+phase)*0.55+Math.sin(a*3+phase*2)*0.30+Math.sin(a*5)*0.15)*amp)-amp;break;
case 1:yy=base-round((Math.sin(a*2+phase)*0.7+Math.sin(a*4)*0.3)*amp)-amp;break;
// A triangle wave with a 128-pixel period, plus a 0 to 2 pixel step ripple from (dx/8)%3.
case 2:double saw=64-Math.abs(((dx+(int)(phase*40))%128)-64);yy=base-round(saw/64.0*amp*1.6)+((dx/8)%3);break;
case 3:double wave=Math.max(0,48-Math.abs(((dx+(int)(phase*30))%128)-64));yy=base-round(wave/48.0*amp)-(int)(noise(dx>>3,(int)phase,50)*6);break;
case 4:yy=base-round(Math.abs(Math.sin(a*4+phase))*amp)-amp/2;break;
case 5:
int cyc=(dx+(int)(phase*50))%256;double pyr=Math.max(0,90-Math.abs(cyc-128));
// Within 10 pixels of the peak, the height is clamped to 80/90 of the maximum (the value at
// distance 10), which flattens the top.
yy=base-round(pyr/90.0*amp*1.8);if(Math.abs(cyc-128)<10)yy=base-round(0.8888888888888888*amp*1.8);
break;
case 6:yy=base-round(Math.abs(Math.sin(a*3+phase))*amp+Math.abs(Math.sin(a*8))*amp*0.4);break;
case 7:yy=base-round((Math.sin(a*2+phase)*0.5+0.5)*amp);break;
case 8:yy=base-round(Math.abs(Math.sin(a*6+phase))*amp);break;
case 9:
double frayed=16-Math.abs(((dx+(int)(phase*20))%32)-16);yy=base-round(frayed/16.0*amp*2.0)+((dx>>5)%2)*6;break;
// Style 10 and any unknown style use blocky noise in 16-pixel steps.
case 10:default:yy=base-round(amp*0.4+noise((dx>>4)&15,(int)phase,51)*amp*1.6);break;
}
ridgeY[x]=yy;if(yy<minY)minY=yy;
}

// Style 7 keeps the full height from row 0, because its tree shapes are drawn from the top edge.
int top=style==7?0:Math.max(0,minY-2);
createCanvas(256,224-top);
for(int x=0;x<256;x++)
{
int y=ridgeY[x]-top;
fillPixels(fill,x,y,1,224-top-y);
fillPixels(highlight,x,y,1,1);
// Where a neighbour's ridge is more than one pixel lower, the highlight runs down up to 3 pixels
// to mark the steep edge.
if(ridgeY[(x+255)%256]>ridgeY[x]+1||ridgeY[(x+1)%256]>ridgeY[x]+1)
fillPixels(highlight,x,y,1,Math.min(3,224-top-y));
// Detail dots start 11 rows below the ridge, on diagonals where (x+yy+top)%3==0, in 4-row bands
// every 9 rows. Adding top keeps the pattern aligned to uncropped coordinates.
for(int yy=y+11;yy<224-top;yy++)
if((x+yy+top)%3==0&&(yy-y)%9<4)setPixel(detail,x,yy);
}
if(style==2)
for(int x=0;x<256;x++)
if(ridgeY[x]<base-amp*0.9)fillPixels(0xFFFFFFFF,x,ridgeY[x]-top,1,4+((x>>2)%3));
if(style==5)
for(int x=0;x<256;x++)
{
// Recomputes case 5's cycle so that only the flattened peak gets the coloured band.
int c=(x-(x%4)+(int)(phase*50))%256;
if(Math.abs(c-128)<10){fillPixels(0xFFFEAE34,x,ridgeY[x]-top,1,3);fillPixels(0xFFE43B44,x,ridgeY[x]-top+3,1,2);}
}
if(style==11||style==10)
for(int x=0;x<256;x+=4)
for(int y=ridgeY[x]-top+4;y<224-top;y+=6)
if(noise(x,y,(int)phase+60)<0.12)fillPixels(highlight,x+1,y,2,2);
if(style==7)
for(int x=0;x<256;x+=12)
{
// Shapes every 12 pixels, 8 to 43 rows long; the half-width shrinks from 5 at row 0 to 0 at the
// far end.
int trunk=8+(int)(noise(x,(int)phase,52)*36);
for(int t=0;t<trunk;t++)
{
int w=Math.max(0,round((double)(trunk-t)/trunk*5));
fillPixels(fill,x+6-w,t,w*2+1,1);
fillPixels(highlight,x+6-w,t,1,1);
}
}
if(style==4)
for(int x=0;x<256;x+=20)
{
int y=ridgeY[x]-top;
fillDisc(x+8,y+4,8,fill);
fillDisc(x+6,y+2,4,highlight);
}
// Set before toImage clears the canvas, so callers see the crop for this layer.
lastOffset=top;
return toImage();
}
}
