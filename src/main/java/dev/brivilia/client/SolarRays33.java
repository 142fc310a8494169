/*
 * Builds the render types and vertex geometry for glowing beam, ribbon and sprite effects. Callers
 * take a RenderType from one of the four accessors, get a VertexConsumer for it, then call draw,
 * ribbon or sprite, each of which writes complete four-vertex quads. draw writes only position and
 * color, while ribbon and sprite also write texture coordinates, so the chosen type's vertex
 * format has to match the method. sprite skips quads with alpha at or below 0.002, turns the
 * supplied left and up vectors by rot within their plane, and scales them by hw and hh.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SolarRays33 {
    public static final ResourceLocation GLOW = new ResourceLocation("brivilia","textures/fx/glow37.png");
    public static final ResourceLocation PUFF = new ResourceLocation("brivilia","textures/fx/puff37.png");
    // beam layers from wide faint halo to narrow bright core
    private static final float[] LAYER_WIDTHS=new float[]{3.0F,1.6F,0.6F};
    /**
     * Indexed in step with LAYER_WIDTHS; draw loops over exactly three layers, so both arrays must
     * keep three entries.
     */
    private static final float[] LAYER_ALPHAS=new float[]{.12F,.30F,.85F};
    /**
     * Running tally of quads written by ribbon, one per joined pair of points; nothing in this
     * class resets it.
     */
    public static long ribbonQuads;
    /**
     * Running tally of quads written by sprite; sprites skipped for low alpha are not counted.
     */
    public static long spriteQuads;
    /**
     * The nested subclass gives access to RenderType's protected factory and state constants. All
     * four types draw quads with a 65536 buffer size and differ only in vertex format, bound
     * texture and one state shard.
     */
    private static final class Types extends RenderType{private Types(String name,VertexFormat format,VertexFormat.Mode mode,int size,boolean crumbling,boolean sort,Runnable setup,Runnable clear){super(name,format,mode,size,crumbling,sort,setup,clear);}
        /**
         * Binds no texture and uses a different vertex format from the other three, matching the
         * position-and-color vertices that draw writes.
         */
        static final RenderType ADD_COLOR=m_173215_("brivilia_fx37_add_color",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,false,RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        static final RenderType ADD_GLOW=m_173215_("brivilia_fx37_add_glow",DefaultVertexFormat.f_85818_,VertexFormat.Mode.QUADS,65536,false,false,RenderType.CompositeState.m_110628_().m_173292_(f_173101_).m_173290_(new RenderStateShard.TextureStateShard(GLOW,true,false)).m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        static final RenderType ADD_PUFF=m_173215_("brivilia_fx37_add_puff",DefaultVertexFormat.f_85818_,VertexFormat.Mode.QUADS,65536,false,false,RenderType.CompositeState.m_110628_().m_173292_(f_173101_).m_173290_(new RenderStateShard.TextureStateShard(PUFF,true,false)).m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        /**
         * Same chain as ADD_PUFF, including the PUFF texture, except for the argument to the first
         * shard after the texture.
         */
        static final RenderType SMOKE=m_173215_("brivilia_fx37_smoke",DefaultVertexFormat.f_85818_,VertexFormat.Mode.QUADS,65536,false,false,RenderType.CompositeState.m_110628_().m_173292_(f_173101_).m_173290_(new RenderStateShard.TextureStateShard(PUFF,true,false)).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
    }
    private SolarRays33(){}
    /**
     * Each accessor returns a static final constant built once when Types initialises, so repeated
     * calls hand back the same instance.
     */
    public static RenderType additiveGlow(){return Types.ADD_GLOW;}
    public static RenderType additivePuff(){return Types.ADD_PUFF;}
    public static RenderType smoke(){return Types.SMOKE;}
    public static RenderType additiveColor(){return Types.ADD_COLOR;}
    // camera-facing beam from a to b, drawn as three stacked quads
    public static void draw(VertexConsumer out,Matrix4f matrix,Vec3 a,Vec3 b,float width,float red,float green,float blue,float alpha,Vec3 camera){
        // Unit direction from a to b. A non-finite or near-zero length, or an alpha that is
        // non-finite or not positive, draws nothing, which also keeps len nonzero in the
        // divisions.
        double dx=b.f_82479_-a.f_82479_,dy=b.f_82480_-a.f_82480_,dz=b.f_82481_-a.f_82481_,len=Math.sqrt(dx*dx+dy*dy+dz*dz);if(!Double.isFinite(len)||len<1.0e-6||!Float.isFinite(alpha)||alpha<=0)return;dx/=len;dy/=len;dz/=len;
        // View vector from the segment midpoint to the camera.
        double vx=camera.f_82479_-(a.f_82479_+b.f_82479_)*.5,vy=camera.f_82480_-(a.f_82480_+b.f_82480_)*.5,vz=camera.f_82481_-(a.f_82481_+b.f_82481_)*.5;
        // The side vector is direction × view, so the quads turn their flat face toward the
        // camera. When the camera lies on the beam's line the cross product vanishes and the x
        // axis is used instead.
        double sx=dy*vz-dz*vy,sy=dz*vx-dx*vz,sz=dx*vy-dy*vx,sl=Math.sqrt(sx*sx+sy*sy+sz*sz);if(sl<1.0e-7){sx=1;sy=0;sz=0;sl=1;}sx/=sl;sy/=sl;sz/=sl;
        // Each layer offsets both ends by ±w, so a quad is 2w wide: for width 0.5 the layers span
        // 3.0, 1.6 and 0.6. Alpha is capped at 1 and then scaled per layer. Only the core layer
        // adds 0.55 to each channel, clamped, so red 0.5 becomes 1.0.
        float a0=Math.min(1F,alpha);for(int i=0;i<3;i++){double w=width*LAYER_WIDTHS[i];float core=i==2?.55F:0F;float r=Math.min(1F,red+core),g=Math.min(1F,green+core),bl=Math.min(1F,blue+core),al=a0*LAYER_ALPHAS[i];
            // Corners go a+side, a−side, b−side, b+side, so the four vertices trace the quad's
            // outline in order.
            out.m_252986_(matrix,(float)(a.f_82479_+sx*w),(float)(a.f_82480_+sy*w),(float)(a.f_82481_+sz*w)).m_85950_(r,g,bl,al).m_5752_();out.m_252986_(matrix,(float)(a.f_82479_-sx*w),(float)(a.f_82480_-sy*w),(float)(a.f_82481_-sz*w)).m_85950_(r,g,bl,al).m_5752_();out.m_252986_(matrix,(float)(b.f_82479_-sx*w),(float)(b.f_82480_-sy*w),(float)(b.f_82481_-sz*w)).m_85950_(r,g,bl,al).m_5752_();out.m_252986_(matrix,(float)(b.f_82479_+sx*w),(float)(b.f_82480_+sy*w),(float)(b.f_82481_+sz*w)).m_85950_(r,g,bl,al).m_5752_();}}
    // camera-facing strip through n points; points is xyz per point, rgba four floats per point
    public static void ribbon(VertexConsumer out,Matrix4f matrix,float[] points,float[] halfWidths,float[] rgba,int n,float camX,float camY,float camZ){
        if(n<2)return;float lx=0,ly=0,lz=0,rx=0,ry=0,rz=0;
        // The tangent is the central difference points[i+1] − points[i−1], one-sided at both ends:
        // for n=3 it is p1−p0, p2−p0, then p2−p1. Dividing halfWidths[i] by the cross product's
        // length puts each edge point exactly halfWidths[i] from the centre. A degenerate cross
        // product falls back to the x axis. The arrays must hold at least 3n coordinates, n half
        // widths and 4n color values.
        for(int i=0;i<n;i++){int i0=Math.max(0,i-1)*3,i1=Math.min(n-1,i+1)*3;float tx=points[i1]-points[i0],ty=points[i1+1]-points[i0+1],tz=points[i1+2]-points[i0+2];float px=points[i*3],py=points[i*3+1],pz=points[i*3+2];float vx=camX-px,vy=camY-py,vz=camZ-pz;float sx=ty*vz-tz*vy,sy=tz*vx-tx*vz,sz=tx*vy-ty*vx;float s=(float)Math.sqrt(sx*sx+sy*sy+sz*sz);if(s<1.0e-6F){sx=1;sy=0;sz=0;s=1;}float w=halfWidths[i]/s;sx*=w;sy*=w;sz*=w;float nlx=px-sx,nly=py-sy,nlz=pz-sz,nrx=px+sx,nry=py+sy,nrz=pz+sz;
            // Each quad joins the previous point's edge pair, held in lx..rz, to this one, so n
            // points yield n−1 quads and the first pass only seeds those edges. Left vertices get
            // u 0 and right ones u 1, with v fixed at 0.5. Each end takes its own point's color.
            if(i>0){int c0=(i-1)*4,c1=i*4;out.m_252986_(matrix,lx,ly,lz).m_85950_(rgba[c0],rgba[c0+1],rgba[c0+2],rgba[c0+3]).m_7421_(0,.5F).m_5752_();out.m_252986_(matrix,rx,ry,rz).m_85950_(rgba[c0],rgba[c0+1],rgba[c0+2],rgba[c0+3]).m_7421_(1,.5F).m_5752_();out.m_252986_(matrix,nrx,nry,nrz).m_85950_(rgba[c1],rgba[c1+1],rgba[c1+2],rgba[c1+3]).m_7421_(1,.5F).m_5752_();out.m_252986_(matrix,nlx,nly,nlz).m_85950_(rgba[c1],rgba[c1+1],rgba[c1+2],rgba[c1+3]).m_7421_(0,.5F).m_5752_();ribbonQuads++;}lx=nlx;ly=nly;lz=nlz;rx=nrx;ry=nry;rz=nrz;}}
    // rotated quad spanned by the camera's left and up vectors
    public static void sprite(VertexConsumer out,Matrix4f matrix,float x,float y,float z,float hw,float hh,float rot,float lx,float ly,float lz,float ux,float uy,float uz,float r,float g,float b,float a,float u0,float v0,float u1,float v1){if(a<=.002F)return;float c=(float)Math.cos(rot),s=(float)Math.sin(rot);float ax=(lx*c+ux*s)*hw,ay=(ly*c+uy*s)*hw,az=(lz*c+uz*s)*hw,bx=(ux*c-lx*s)*hh,by=(uy*c-ly*s)*hh,bz=(uz*c-lz*s)*hh;out.m_252986_(matrix,x+ax-bx,y+ay-by,z+az-bz).m_85950_(r,g,b,a).m_7421_(u0,v1).m_5752_();out.m_252986_(matrix,x-ax-bx,y-ay-by,z-az-bz).m_85950_(r,g,b,a).m_7421_(u1,v1).m_5752_();out.m_252986_(matrix,x-ax+bx,y-ay+by,z-az+bz).m_85950_(r,g,b,a).m_7421_(u1,v0).m_5752_();out.m_252986_(matrix,x+ax+bx,y+ay+by,z+az+bz).m_85950_(r,g,b,a).m_7421_(u0,v0).m_5752_();spriteQuads++;}
}
