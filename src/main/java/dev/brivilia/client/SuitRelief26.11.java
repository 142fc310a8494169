package dev.brivilia.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class SuitRelief26 {
    public static long shieldFrames = 0L;
    public static float lastShieldGap = 0.0f;

    public static final class Capture implements VertexConsumer {
        boolean shield;
        Profile prof;
        float nx;
        float ny;
        float nz;
        int output;
        int emblemQuads;
        int shieldPoints;
        private final float[][] front = new float[48][34];
        private int frontCount;
        private final float[] plx = new float[200];
        private final float[] ply = new float[200];
        private final float[] plz = new float[200];
        private final float[] pnx = new float[200];
        private final float[] pny = new float[200];
        private final float[] pnz = new float[200];
        private final float[] tmp = new float[3];
        private final float[] tmp2 = new float[3];
        private final float[] q4 = new float[12];

        private boolean plate(int light, int overlay, int color, int div, int n){
            Profile pr = prof;
            for (int e = 0; e < n; e++)for (int i = 0; i <= div; i++)for (int j = 0; i + j <= div; j++) {
                // Each edge owns 25 slots of five per row, so i and j must stay within 0..4 and
                // div at most 4. The 200-slot arrays then hold eight edges. For example, div=4,
                // i=4, j=0 gives slot 20.
                int at = e * 25 + i * 5 + j;
                int q = find(front, frontCount, pr.plS[at], pr.plT[at]);
                // A plate point outside every front frame aborts before any vertex is put.
                if (q < 0) return false;
                float[] f = front[q];
                point(f, pr.plS[at], pr.plT[at], pr.plH[at] + pr.height, tmp);
                plx[at] = tmp[0]; ply[at] = tmp[1]; plz[at] = tmp[2];
                slopeNormal(f, pr.plHS[at], pr.plHT[at], tmp);
                pnx[at] = tmp[0]; pny[at] = tmp[1]; pnz[at] = tmp[2];
            }
            int start = output;
            for (int e=0;e<n;e++){
                int base=e*25;
                for(int i=0;i<div;i++)for(int j=0;j<div-i;j++){
                    plateTriangle(base+i*5+j, base+(i+1)*5+j, base+i*5+j+1, color, overlay, light);
                    // The down-pointing triangle is skipped on the rim diagonal, giving div*div
                    // triangles per edge (16 for div=4).
                    if (i+j < div - 1) plateTriangle(base+(i+1)*5+j, base+(i+1)*5+j+1, base+i*5+j+1, color, overlay, light);
                }
            }
            float[] q=q4;
            int flatColor = mulColor(color, pr.wallFlatRgb);
            // In a 64-texel grid these are texel 27, 1. Flat walls sample this single texel with
            // the tinted colour.
            float swU = 0.421875f;
            float swV = 0.015625f;
            for(int e=0;e<n;e++){
                float[] oa=pr.shield[e], ob=pr.shield[(e+1)%n];
                float ex=ob[0]-oa[0], ey=ob[1]-oa[1], len=(float)Math.sqrt(ex*ex+ey*ey);
                float ox=ey/len, oy=-ex/len;
                float mx=(oa[0]+ob[0])*0.5f-pr.cx, my=(oa[1]+ob[1])*0.5f-pr.cy;
                // The edge normal is flipped so it points away from the profile centre (cx, cy).
                if(ox*mx+oy*my<0f){ox=-ox;oy=-oy;}
                boolean flatWall = pr.wallFlat[e];
                for(int sgm=0;sgm<div;sgm++){
                    int b0=e*5+sgm, b1=b0+1;
                    // t0 and t1 walk the rim diagonal i+j==div, so each wall's top meets the plate
                    // edge. For sgm=0 and div=4, t0 is slot 20 and t1 is slot 16.
                    int t1=e*25+(div-sgm-1)*5+sgm+1, t0=e*25+(div-sgm)*5+sgm;
                    // Returning false here comes after the plate triangles have already been put.
                    if(!surface(pr.wbS[b0],pr.wbT[b0],pr.wbH[b0],-0.030f,tmp)) return false; copy(tmp,q,0);
                    if(!surface(pr.wbS[b1],pr.wbT[b1],pr.wbH[b1],-0.030f,tmp)) return false; copy(tmp,q,3);
                    q[6]=plx[t1]; q[7]=ply[t1]; q[8]=plz[t1];
                    q[9]=plx[t0]; q[10]=ply[t0]; q[11]=plz[t0];
                    int rq=find(front,frontCount,(pr.wbS[b0]+pr.wbS[b1])*0.5f,(pr.wbT[b0]+pr.wbT[b1])*0.5f);
                    // When no frame contains the base midpoint, frame 0 is used instead.
                    outward(q,front[Math.max(0,rq)],ox,oy,tmp);
                    // Degenerate walls are skipped without emitting any vertices.
                    if(!wallNormal(q,tmp,tmp2)) continue;
                    float nx=tmp2[0], ny=tmp2[1], nz=tmp2[2];
                    if(flatWall) {
                        put(q[0],q[1],q[2],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[3],q[4],q[5],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[6],q[7],q[8],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[9],q[10],q[11],flatColor,swU,swV,overlay,light,nx,ny,nz);
                    } else {
                        put(q[0],q[1],q[2],color,pr.wbU[b0]*0.015625f,pr.wbV[b0]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[3],q[4],q[5],color,pr.wbU[b1]*0.015625f,pr.wbV[b1]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[6],q[7],q[8],color,pr.wtU[b1]*0.015625f,pr.wtV[b1]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[9],q[10],q[11],color,pr.wtU[b0]*0.015625f,pr.wtV[b0]*0.015625f,overlay,light,nx,ny,nz);
                    }
                }
            }
            // start was taken before the plate loop, so this count covers plate triangles and
            // walls alike.
            emblemQuads=(output-start)/4;
            shieldPoints=n;
            lastShieldGap=0.006f;
            shieldFrames++;
            return true;
        }

        /**
         * Each channel is scaled by rgb/255 while the alpha of color is kept. For example, 255 and
         * 128 give 128.
         */
        private static int mulColor(int color, int rgb) {
            int r = ((color >> 16) & 255) * ((rgb >> 16) & 255) / 255;
            int g = ((color >> 8) & 255) * ((rgb >> 8) & 255) / 255;
            int b = (color & 255) * (rgb & 255) / 255;
            return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        // a triangle is emitted as a quad whose last vertex is repeated
        private void plateTriangle(int a,int b,int c,int color,int overlay,int light){
            plateVertex(a,color,overlay,light); plateVertex(b,color,overlay,light); plateVertex(c,color,overlay,light); plateVertex(c,color,overlay,light);
        }
        private void plateVertex(int at,int color,int overlay,int light){
            Profile pr=prof;
            put(plx[at],ply[at],plz[at],color,pr.plU[at]*0.015625f,pr.plV[at]*0.015625f,overlay,light,pnx[at],pny[at],pnz[at]);
        }

        private static void outward(float[] q,float[] f,float ox,float oy,float[] dst){
            // The offset from the base midpoint is k times (ox along f[26..28] plus oy along
            // f[29..31]).
            float k=f[25];
            dst[0]=(q[0]+q[3])*0.5f+(ox*f[26]+oy*f[29])*k;
            dst[1]=(q[1]+q[4])*0.5f+(ox*f[27]+oy*f[30])*k;
            dst[2]=(q[2]+q[5])*0.5f+(ox*f[28]+oy*f[31])*k;
        }
        /**
         * The normal comes from edges q0→q1 and q0→q3 and is flipped to face ref. It returns false
         * when the cross product is near zero.
         */
        private boolean wallNormal(float[] q,float[] ref,float[] dst){
            float rx=ref[0]-(q[0]+q[3])*0.5f;
            float ry=ref[1]-(q[1]+q[4])*0.5f;
            float rz=ref[2]-(q[2]+q[5])*0.5f;
            float ax=q[3]-q[0],ay=q[4]-q[1],az=q[5]-q[2];
            float bx=q[9]-q[0],by=q[10]-q[1],bz=q[11]-q[2];
            float nx=ay*bz-az*by, ny=az*bx-ax*bz, nz=ax*by-ay*bx;
            float l=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
            if(l<1.0e-12f)return false;
            nx/=l; ny/=l; nz/=l;
            if(nx*rx+ny*ry+nz*rz<0f){nx=-nx;ny=-ny;nz=-nz;}
            dst[0]=nx; dst[1]=ny; dst[2]=nz;
            return true;
        }
        private static void copy(float[] src,float[] dst,int at){dst[at]=src[0];dst[at+1]=src[1];dst[at+2]=src[2];}
    }

    /**
     * u and v are scaled to a 64-texel grid. Unknown regions give 0, and every result is clamped
     * to [0, 0.030].
     */
    public static float depth(float u,float v,int region) {
        double a = u * 64f;
        double b = v * 64f;
        double z = 0;
        if (region == 1) {
            double x = (a - 24) / 4;
            double y = (b - 20) / 12;
            double env = fade(1 - Math.abs(x), 0, .18) * fade(y, 0, .08) * fade(1 - y, 0, .12);
            double ridge1 = Math.exp(-sq((x - .47) / .37) - sq((y - .23) / .19));
            double ridge2 = Math.exp(-sq((x + .47) / .37) - sq((y - .23) / .19));
            double peak = Math.max(ridge1, ridge2);
            double rib = .0035 * Math.exp(-sq((y - (.045 + .085 * Math.abs(x))) / .018));
            double edge = .002 * Math.exp(-sq((Math.abs(x) - .69) / .025)) * fade(y, .30, .40) * fade(1 - y, .05, .12);
            z = (.024 * peak + rib + edge) * env;
        } else if (region == 2 || region == 3) {
            double x = (a - (region == 2 ? 40 : 32)) % 4;
            // Java's % can be negative, so x is wrapped into [0, 4) before the sine.
            if (x < 0) x += 4;
            x = Math.sin(Math.PI * x / 4);
            double y = (b - (region == 2 ? 20 : 52)) / 5;
            z = y <= 0 || y >= 1 ? 0 : .026 * x * x * Math.pow(Math.max(0, Math.sin(Math.PI * y)), 1.3);
        } else if (region == 4 || region == 5) {
            double x = Math.sin(Math.PI * (a - (region == 4 ? 44 : 36)) / 4);
            double y = Math.sin(Math.PI * (b - (region == 4 ? 16 : 48)) / 4);
            // Cells where x and y have opposite signs stay flat.
            z = .028 * Math.pow(Math.max(0, x * y), 2);
        } else if (region == 6) {
            double x = (a - 24) / 4;
            double y = (b - 16) / 4;
            z = .005 * Math.pow(Math.max(0, Math.sin(Math.PI * y)), 2) * Math.pow(Math.max(0, Math.cos(Math.PI * x * .5)), 2);
        }
        return (float) Math.max(0, Math.min(.030, z));
    }
    private static double sq(double x) { return x * x; }
    /**
     * This is a smoothstep from a to b. For example, fade(0.09, 0, 0.18) = 0.5.
     */
    private static double fade(double x, double a, double b) {
        x = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }
}
