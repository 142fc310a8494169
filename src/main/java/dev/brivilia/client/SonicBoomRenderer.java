/*
 * Turns sonic boom packets into short-lived client effects. accept checks each packet against the
 * loaded level, queues a Burst in the shared list and plays two sounds. tick expires bursts after
 * 20 game ticks, or when their dimension no longer matches. render, on the after-particles stage,
 * draws each queued burst as up to three tori plus a 64-quad cone in one batch. clear empties the
 * list and resets the counter, and the query methods read the same list.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.network.SonicBoomPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class SonicBoomRenderer {
    /**
     * One queued effect: the packet it came from, its origin, its unit direction, and the game
     * time it arrived, from which tick and render derive its age.
     */
    private record Burst(SonicBoomPacket source, Vec3 origin, Vec3 direction, long start) {}
    /**
     * Shared by accept, tick, render and the query methods, oldest first; accept caps it at 64
     * entries.
     */
    private static final List<Burst> BURSTS=new ArrayList<>();
    /**
     * received counts packets that passed accept's checks; only clear resets it.
     */
    private static int received; private SonicBoomRenderer() {}
    /**
     * Drops the packet unless a level is loaded, its dimension matches, and the entity at entityId
     * reports the packet's playerId. Directions that don't come out near unit length after
     * rescaling are ignored. At 64 bursts the oldest is evicted before adding.
     */
    public static void accept(SonicBoomPacket e){Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null||!mc.f_91073_.m_46472_().m_135782_().equals(e.dimension()))return;Entity p=mc.f_91073_.m_6815_(e.entityId());if(p==null||!p.m_20148_().equals(e.playerId()))return;Vec3 d=new Vec3(e.dx(),e.dy(),e.dz()).m_82541_();if(d.m_82556_()<.5)return;if(BURSTS.size()>=64)BURSTS.remove(0);BURSTS.add(new Burst(e,new Vec3(e.x(),e.y(),e.z()),d,mc.f_91073_.m_46467_()));received++;
        // Two sounds with different volume and pitch play at the origin, once per accepted burst.
        mc.f_91073_.m_7785_(e.x(),e.y(),e.z(),SoundEvents.f_11913_,SoundSource.PLAYERS,.65F,.78F,false);
        mc.f_91073_.m_7785_(e.x(),e.y(),e.z(),SoundEvents.f_215771_,SoundSource.PLAYERS,.55F,1.15F,false);}
    // bursts live 20 ticks and are dropped on dimension change
    public static void tick(){Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null){clear();return;}BURSTS.removeIf(b->mc.f_91073_.m_46467_()-b.start>=20||!mc.f_91073_.m_46472_().m_135782_().equals(b.source.dimension()));}
    /**
     * isActiveFor is true while any queued burst came from a packet with that entity id.
     */
    public static void clear(){BURSTS.clear();received=0;} public static int receivedEvents(){return received;} public static int activeCount(){return BURSTS.size();} public static boolean isActiveFor(int id){return BURSTS.stream().anyMatch(b->b.source.entityId()==id);}
    // expanding rings plus a cone toward the tip; own burst is dimmed in first person
    public static void render(RenderLevelStageEvent event){if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||BURSTS.isEmpty())return;Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null)return;PoseStack p=event.getPoseStack();Vec3 cam=event.getCamera().m_90583_();p.m_85836_();p.m_85837_(-cam.f_82479_,-cam.f_82480_,-cam.f_82481_);MultiBufferSource.BufferSource buffers=mc.m_91269_().m_110104_();RenderType type=RenderType.m_110502_();VertexConsumer out=buffers.m_6299_(type);for(Burst b:BURSTS){float age=mc.f_91073_.m_46467_()-b.start+event.getPartialTick();float t=Mth.m_14036_(age/20F,0,1);float hidden=mc.f_91074_!=null&&b.source.entityId()==mc.f_91074_.m_19879_()&&mc.m_91288_()==mc.f_91074_&&mc.f_91066_.m_92176_().m_90612_()?.38F:1F;Vec3 A=b.direction;Vec3 u=A.m_82537_(new Vec3(0,1,0)).m_82541_();if(u.m_82556_()<.1)u=A.m_82537_(new Vec3(1,0,0)).m_82541_();Vec3 v=A.m_82537_(u).m_82541_();float fade=(1-t)*(1-t)*hidden;float r=.35F+7.5F*(1-(1-t)*(1-t));Vec3 center=b.origin.m_82549_(A.m_82490_(-.30+t*.80));torus(out,p.m_85850_().m_252922_(),center,A,u,v,r,.30F*(1-t)+.055F,fade*.20F);torus(out,p.m_85850_().m_252922_(),center,A,u,v,r,.09F*(1-t)+.025F,fade*.72F);if(t>.10F)torus(out,p.m_85850_().m_252922_(),center.m_82546_(A.m_82490_(.55)),A,u,v,r*.74F,.055F*(1-t)+.020F,fade*.40F);Vec3 tip=center.m_82549_(A.m_82490_(3.2*(1-t)));for(int i=0;i<64;i++){double a=i*Math.PI*2/64,n=(i+1)*Math.PI*2/64;Vec3 ra=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))),rb=u.m_82490_(Math.cos(n)).m_82549_(v.m_82490_(Math.sin(n)));vertex(out,p.m_85850_().m_252922_(),center.m_82549_(ra.m_82490_(r)),fade*.22F,.90F);vertex(out,p.m_85850_().m_252922_(),center.m_82549_(rb.m_82490_(r)),fade*.22F,.90F);vertex(out,p.m_85850_().m_252922_(),tip.m_82549_(rb.m_82490_(.18)),0,1);vertex(out,p.m_85850_().m_252922_(),tip.m_82549_(ra.m_82490_(.18)),0,1);}}buffers.m_109912_(type);p.m_85849_();}
    /**
     * Sweeps 64 steps around the ring and 8 around the tube, writing corners (i,j), (i+1,j),
     * (i+1,j+1), (i,j+1): 512 quads per call. Brightness runs from 0.78 to 1.0, peaking on the
     * outer rim. Alpha is scaled from 0.45 to 1 by |cos b|, so the inner and outer edges look
     * denser than the faces toward ±axis.
     */
    private static void torus(VertexConsumer out,Matrix4f m,Vec3 center,Vec3 axis,Vec3 u,Vec3 v,float major,float tube,float alpha){for(int i=0;i<64;i++)for(int j=0;j<8;j++)for(int corner=0;corner<4;corner++){double a=(i+(corner==1||corner==2?1:0))*Math.PI*2/64,b=(j+(corner>=2?1:0))*Math.PI*2/8;Vec3 radial=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));Vec3 p=center.m_82549_(radial.m_82490_(major+Math.cos(b)*tube)).m_82549_(axis.m_82490_(Math.sin(b)*tube));float light=(float)(.78+.22*Math.max(0,Math.cos(b)));vertex(out,m,p,alpha*(float)(.45+.55*Math.abs(Math.cos(b))),light);}}
    /**
     * Color scales light by 0.88, 0.96 and 1.0, so blue stays the highest channel. Alpha is
     * clamped to 0..1 here, so callers can pass raw products.
     */
    private static void vertex(VertexConsumer out,Matrix4f m,Vec3 p,float alpha,float light){out.m_252986_(m,(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_85950_(light*.88F,light*.96F,light,Mth.m_14036_(alpha,0,1)).m_5752_();}
}
