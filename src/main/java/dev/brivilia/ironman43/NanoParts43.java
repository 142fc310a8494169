/*
 * Tracks which of ten nano-suit pieces and a pair of glasses should exist on the housing stack,
 * and when each last changed, by storing a wanted bitmask, per-piece start ticks and glasses flags
 * in the stack's NBT. Every view, mask and progress value is then derived on demand from those
 * stamps and the level's game time, so server and client reach the same answer with nothing else
 * synced. Changes come from client packets, commands or server calls, and each passes through
 * toggleZone, toggleGlasses, autoForm or the QA setters, which all end by rewriting wanted bits
 * and stamps. A server tick caches the formed mask so armourShare can read it without a clock.
 */
package dev.brivilia.ironman43;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Independent piece state: server/NBT truth, deterministic local view, narrow C2S signals. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class NanoParts43 {
    private NanoParts43() {}

    /**
     * Piece indices double as bit positions; ALL is 1023 (ten bits) and THRUSTERS is the hand and
     * boot bits 3, 5, 7 and 9, which add up to 680.
     */
    public static final int HELMET=0, CHEST=1, R_UPPER=2, R_HAND=3, L_UPPER=4, L_HAND=5,
            R_THIGH=6, R_BOOT=7, L_THIGH=8, L_BOOT=9, N=10, ALL=(1<<N)-1, THRUSTERS=(1<<3)|(1<<5)|(1<<7)|(1<<9);
    public static final String[] PIECE_NAMES={"helmet","chest","r_upper","r_hand","l_upper","l_hand",
            "r_thigh","r_boot","l_thigh","l_boot"};
    /**
     * Zones are the player-facing toggle targets; each maps to a piece mask through ZONE_PIECES at
     * the same index.
     */
    public static final int Z_HEAD=0,Z_CHEST=1,Z_R_ARM=2,Z_R_HAND=3,Z_L_ARM=4,Z_L_HAND=5,Z_R_LEG=6,
            Z_R_FOOT=7,Z_L_LEG=8,Z_L_FOOT=9,ZONES=10;
    /**
     * Arm and leg zones also contain their hand or boot piece, so toggling r_arm (bits 2 and 3,
     * mask 12) moves the hand as well, while the r_hand zone moves only the hand.
     */
    public static final int[] ZONE_PIECES={1<<HELMET,1<<CHEST,(1<<R_UPPER)|(1<<R_HAND),1<<R_HAND,(1<<L_UPPER)|(1<<L_HAND),
            1<<L_HAND,(1<<R_THIGH)|(1<<R_BOOT),1<<R_BOOT,(1<<L_THIGH)|(1<<L_BOOT),1<<L_BOOT};
    public static final String[] ZONE_NAMES={"head","chest","r_arm","r_hand","l_arm","l_hand",
            "r_leg","r_foot","l_leg","l_foot"};
    /**
     * NBT keys on the housing tag: wanted mask, long array of per-piece start ticks, cached formed
     * mask, mask kept on suit-up, glasses flag and glasses start tick.
     */
    public static final String PARTS="Mk85Parts", TIMES="Mk85PartsT", FORMED_BITS="Mk85PartsF", KEPT="Mk85PartsK", GLASSES="Mk85Glasses", GLASSES_T="Mk85GlassesT";
    /**
     * Durations are in ticks and converted to seconds by dividing by 20 in view, so the helmet
     * forms in 40 ticks, which is 2 seconds.
     */
    public static final int[] FORM_TICKS={40,32,22,28,22,28,22,26,22,26};
    /** Melt timing per piece, shorter than forming. */
    public static final int[] MELT_TICKS={20,16,11,13,11,13,11,13,11,13};
    /**
     * START_DELAY stamps a change two ticks ahead, so a piece counts as animating but shows its
     * old state until that tick arrives.
     */
    public static final int GLASSES_FORM=12, GLASSES_MELT=8, START_DELAY=2;
    /**
     * Returns null for a non-housing stack or one with no tag, which every reader below treats as
     * "nothing wanted, no stamps".
     */
    static CompoundTag tag(ItemStack s){return IronMan43.isHousing(s)&&s.m_41782_()?s.m_41783_():null;}
    public static int wanted(ItemStack s){CompoundTag t=tag(s);return t==null?0:t.m_128451_(PARTS)&ALL;}
    /**
     * Tag type 12 is a long array; a missing array or a piece index past its end gives
     * Long.MIN_VALUE, meaning no change was ever recorded.
     */
    public static long time(ItemStack s,int piece){CompoundTag t=tag(s);if(t==null||!t.m_128425_(TIMES,12))return Long.MIN_VALUE;
        long[] a=t.m_128467_(TIMES);return piece<a.length?a[piece]:Long.MIN_VALUE;}
    /**
     * Always returns N entries, padding with Long.MIN_VALUE, so apply can stamp any piece even if
     * the stored array is shorter.
     */
    static long[] times(ItemStack s){CompoundTag t=tag(s);long[] a=new long[N];Arrays.fill(a,Long.MIN_VALUE);
        if(t!=null&&t.m_128425_(TIMES,12)){long[] o=t.m_128467_(TIMES);System.arraycopy(o,0,a,0,Math.min(N,o.length));}return a;}
    /**
     * The duration is chosen by the current wanted bit, and a stamp still in the future also
     * counts as animating. For example, a helmet stamped at tick 100 and wanted is animating for
     * every now below 140.
     */
    public static boolean animating(ItemStack s,int piece,long now){long c=time(s,piece);if(c==Long.MIN_VALUE)return false;
        boolean on=(wanted(s)>>piece&1)!=0;return now<c+(on?FORM_TICKS[piece]:MELT_TICKS[piece]);}
    public static boolean busy(ItemStack s,long now){for(int i=0;i<N;i++)if(animating(s,i,now))return true;return false;}
    /** Fully formed pieces; while deployed, every piece except the downed ones once the suit is formed. */
    public static int formedMask(ItemStack s,long now){if(!IronMan43.isHousing(s))return 0;if(IronMan43.deployed(s)){return NanoSuit43.formed(s)?ALL&~NanoDamage43.downPieces(s):0;}int want=wanted(s),out=0;for(int i=0;i<N;i++)if((want>>i&1)!=0){long c=time(s,i);if(c==Long.MIN_VALUE||now>=c+FORM_TICKS[i])out|=1<<i;}return out;}
    /**
     * Starts from the wanted mask, which includes pieces that are still forming, then adds
     * unwanted pieces whose melt has not finished, so a melting piece stays visible until its melt
     * ends.
     */
    public static int shownMask(ItemStack s,long now){if(!IronMan43.isHousing(s)||IronMan43.deployed(s))return 0;int want=wanted(s),out=want;for(int i=0;i<N;i++)if((want>>i&1)==0){long c=time(s,i);if(c!=Long.MIN_VALUE&&now<c+MELT_TICKS[i])out|=1<<i;}return out;}
    /** States 0 off,1 forming,2 formed,3 melting; tau[0]=age sec,tau[1]=normalised progress. */
    public static int view(ItemStack s,int piece,long gameTime,float partial,float[] tau){tau[0]=0;tau[1]=0;if(!IronMan43.isHousing(s))return 0;boolean on=(wanted(s)>>piece&1)!=0;long c=time(s,piece);if(c==Long.MIN_VALUE)return on?2:0;float t=(gameTime-c+partial)/20f;if(on){if(t<0)return 0;float d=FORM_TICKS[piece]/20f;if(t<d){tau[0]=t;tau[1]=t/d;return 1;}tau[1]=1;return 2;}if(t<0)return 2;float d=MELT_TICKS[piece]/20f;if(t<d){tau[0]=t;tau[1]=t/d;return 3;}return 0;}

    /** Pieces that were formed when the suit was put on. */
    public static int kept(ItemStack s){CompoundTag t=tag(s);return t==null?0:t.m_128451_(KEPT)&ALL;}
    public static boolean glassesWanted(ItemStack s){CompoundTag t=tag(s);return t!=null&&t.m_128471_(GLASSES);}
    public static long glassesTime(ItemStack s){CompoundTag t=tag(s);return t!=null&&t.m_128425_(GLASSES_T,4)?t.m_128454_(GLASSES_T):Long.MIN_VALUE;}
    /**
     * Mirrors view for the glasses, using their own form and melt durations.
     */
    public static int glassesView(ItemStack s,long gameTime,float partial,float[] tau){tau[0]=0;tau[1]=0;if(!IronMan43.isHousing(s))return 0;boolean on=glassesWanted(s);long c=glassesTime(s);if(c==Long.MIN_VALUE)return on?2:0;float t=(gameTime-c+partial)/20f;if(on){if(t<0)return 0;float d=GLASSES_FORM/20f;if(t<d){tau[0]=t;tau[1]=t/d;return 1;}tau[1]=1;return 2;}if(t<0)return 2;float d=GLASSES_MELT/20f;if(t<d){tau[0]=t;tau[1]=t/d;return 3;}return 0;}
    public static boolean glassesFormed(ItemStack s,long now){if(!glassesWanted(s))return false;long c=glassesTime(s);return c==Long.MIN_VALUE||now>=c+GLASSES_FORM;}
    static boolean glassesAnimating(ItemStack s,long now){long c=glassesTime(s);return c!=Long.MIN_VALUE&&now<c+(glassesWanted(s)?GLASSES_FORM:GLASSES_MELT);}
    /**
     * The hologram needs an undeployed housing with either formed glasses or a formed helmet;
     * toggleZone requires it.
     */
    public static boolean hologram(ItemStack s,long now){return IronMan43.isHousing(s)&&!IronMan43.deployed(s)&&(glassesFormed(s,now)||(formedMask(s,now)>>HELMET&1)!=0);}

    static long now(LivingEntity e){return e.m_9236_().m_46467_();}
    public static int formedPieces(LivingEntity e){ItemStack s=IronMan43.housing(e);return s.m_41619_()?0:formedMask(s,now(e));}
    /**
     * Packs the formed right hand into bit 0 and the left hand into bit 1.
     */
    public static int hands(LivingEntity e){int f=formedPieces(e);return ((f>>R_HAND)&1)|(((f>>L_HAND)&1)<<1);}
    /**
     * Packs right hand, left hand, right boot and left boot into bits 0 to 3, the same order
     * lostThrusters uses.
     */
    public static int thrusters(LivingEntity e){int f=formedPieces(e);return ((f>>R_HAND)&1)|(((f>>L_HAND)&1)<<1)|(((f>>R_BOOT)&1)<<2)|(((f>>L_BOOT)&1)<<3);}
    /**
     * Each of the six lost-part bits from NanoDamage43 is widened to its piece mask through
     * NanoDamage43.PIECES, then packed like thrusters.
     */
    public static int lostThrusters(LivingEntity e){ItemStack s=IronMan43.housing(e);if(s.m_41619_())return 0;int lost=NanoDamage43.lostParts(s),f=0;for(int part=0;part<6;part++)if(((lost>>part)&1)!=0)f|=NanoDamage43.PIECES[part];return ((f>>R_HAND)&1)|(((f>>L_HAND)&1)<<1)|(((f>>R_BOOT)&1)<<2)|(((f>>L_BOOT)&1)<<3);}
    public static boolean partial(LivingEntity e){ItemStack s=IronMan43.housing(e);return !s.m_41619_()&&shownMask(s,now(e))!=0;}
    public static boolean helmetOn(LivingEntity e){ItemStack s=IronMan43.housing(e);return !s.m_41619_()&&!IronMan43.deployed(s)&&(formedMask(s,now(e))>>HELMET&1)!=0;}
    public static boolean hologram(LivingEntity e){ItemStack s=IronMan43.housing(e);return !s.m_41619_()&&hologram(s,now(e));}
    public static boolean glasses(LivingEntity e){ItemStack s=IronMan43.housing(e);return !s.m_41619_()&&!IronMan43.deployed(s)&&glassesFormed(s,now(e));}
    /** Ten independent zones x2 bits: 0 off,1 formed,2 forming,3 melting. */
    public static int zoneStates(LivingEntity e){ItemStack s=IronMan43.housing(e);if(s.m_41619_())return 0;long now=now(e);int f=formedMask(s,now),want=wanted(s),out=0;for(int z=0;z<ZONES;z++){int set=ZONE_PIECES[z],st=0;boolean any=false;for(int i=0;i<N;i++)if(((set>>i)&1)!=0&&animating(s,i,now)){any=true;st=((want>>i)&1)!=0?2:3;}if(!any)st=(f&set)==set?1:0;out|=st<<(2*z);}return out;}
    /** Slowest normalised progress of the moving pieces in each zone. */
    public static void zoneProgress(LivingEntity e,float partial,float[] out){java.util.Arrays.fill(out,0f);ItemStack s=IronMan43.housing(e);if(s.m_41619_())return;long now=now(e);float[] tau=new float[2];for(int z=0;z<ZONES&&z<out.length;z++){float p=1f;boolean any=false;for(int i=0;i<N;i++)if(((ZONE_PIECES[z]>>i)&1)!=0){int v=view(s,i,now,partial,tau);if(v==1||v==3){p=Math.min(p,tau[1]);any=true;}}out[z]=any?p:0f;}}

    /**
     * The request is counted before any check, and each failure goes through reject. If every
     * piece of the zone is formed, the whole zone melts; otherwise the whole zone forms. For
     * example, r_arm with only the hand formed gives formed&12 = 8, which is not 12, so both
     * pieces are wanted. apply then restamps only the upper arm, because the hand's wanted bit
     * does not change.
     */
    public static boolean toggleZone(ServerPlayer p,int zone){requests++;if(p==null||zone<0||zone>=ZONES||!p.m_6084_()||p.m_5833_())return reject("bad request");ItemStack s=IronMan43.housing(p);if(s.m_41619_())return reject("no housing");long now=p.m_9236_().m_46467_();if(IronMan43.deployed(s)||NanoSuit43.busy(s,now))return reject("suit deployed");if(!hologram(s,now))return reject("no hologram");int set=ZONE_PIECES[zone];for(int i=0;i<N;i++)if(((set>>i)&1)!=0&&animating(s,i,now))return reject("busy");int want=wanted(s),formed=formedMask(s,now);boolean allOn=(formed&set)==set;int next=allOn?want&~set:want|set;apply(s,want,next,now+START_DELAY);accepted++;lastResult=(allOn?"melt ":"form ")+ZONE_NAMES[zone];return true;}
    /**
     * Records the reason in lastResult so callers such as the commands can report it.
     */
    static boolean reject(String why){rejected++;lastResult=why;return false;}
    /** Begins forming only requested pieces that are not wanted yet; never starts melts. */
    public static int autoForm(ServerPlayer p,int pieces){ItemStack s=p==null?ItemStack.f_41583_:IronMan43.housing(p);if(s.m_41619_())return -1;long now=p.m_9236_().m_46467_();if(IronMan43.deployed(s)||NanoSuit43.busy(s,now))return -1;int want=wanted(s),add=pieces&ALL&~want;if(add==0)return 0;apply(s,want,want|add,now+START_DELAY);accepted++;lastResult="auto form "+Integer.toBinaryString(add);return add;}
    /**
     * Only pieces whose wanted bit flips get the new stamp, so pieces that stay the same keep
     * their progress. getOrCreate is used for the tag, so the first write works on an untagged
     * stack.
     */
    static void apply(ItemStack s,int want,int next,long at){CompoundTag tag=s.m_41784_();long[] t=times(s);for(int i=0;i<N;i++)if((((want^next)>>i)&1)!=0)t[i]=at;tag.m_128405_(PARTS,next&ALL);tag.m_128388_(TIMES,t);}

    /**
     * Rejects while the glasses are still forming or melting. The lastResult text reads the flag
     * after it has been flipped.
     */
    public static boolean toggleGlasses(ServerPlayer p){glassesRequests++;if(p==null||!p.m_6084_()||p.m_5833_())return reject("bad request");ItemStack s=IronMan43.housing(p);if(s.m_41619_())return reject("no housing");long now=p.m_9236_().m_46467_();if(IronMan43.deployed(s)||NanoSuit43.busy(s,now))return reject("suit deployed");if(glassesAnimating(s,now))return reject("glasses busy");setGlasses(s,!glassesWanted(s),now+START_DELAY);glassesAccepted++;lastResult=glassesWanted(s)?"glasses on":"glasses off";return true;}
    static void setGlasses(ItemStack s,boolean on,long at){CompoundTag tag=s.m_41784_();tag.m_128379_(GLASSES,on);tag.m_128356_(GLASSES_T,at);}

    /** Keeps or clears piece state when the suit is put on or taken off. */
    public static void onSuit(ItemStack s,boolean on,boolean instant,long now){NanoDamage43.onSuit(s);CompoundTag tag=s.m_41784_();if(on&&!instant){tag.m_128405_(KEPT,formedMask(s,now));return;}tag.m_128473_(KEPT);if(!on||instant){tag.m_128473_(PARTS);tag.m_128473_(TIMES);tag.m_128473_(FORMED_BITS);}}
    /**
     * Runs on the server at the end of each player tick and writes FORMED_BITS only when it
     * changes, removing the key at zero; while deployed, the cached mask is always 0.
     */
    @SubscribeEvent public static void partsTick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||e.side.isClient()||!(e.player instanceof ServerPlayer p))return;ItemStack s=IronMan43.housing(p);CompoundTag t=tag(s);if(t==null)return;int f=IronMan43.deployed(s)?0:formedMask(s,p.m_9236_().m_46467_());if(t.m_128451_(FORMED_BITS)!=f){if(f==0)t.m_128473_(FORMED_BITS);else t.m_128405_(FORMED_BITS,f);formedFlags++;}}
    /**
     * Reads the cached FORMED_BITS rather than game time. Helmet and chest, for example, give
     * 0.14+0.30 = 0.44, and the result is capped at 1.
     */
    public static float armourShare(ItemStack s){CompoundTag t=tag(s);if(t==null)return 0;int f=t.m_128451_(FORMED_BITS)&ALL;float k=0;for(int i=0;i<N;i++)if(((f>>i)&1)!=0)k+=ARMOUR_SHARE[i];return Math.min(1f,k);}
    /**
     * Weights by piece index; all ten add up to 1.0.
     */
    public static final float[] ARMOUR_SHARE={.14f,.30f,.06f,.07f,.06f,.07f,.08f,.07f,.08f,.07f};

    /**
     * Names for view and glassesView return codes; zoneStates uses its own order.
     */
    public static final int V_OFF=0,V_FORMING=1,V_ON=2,V_MELTING=3;
    /**
     * Diagnostic counters raised by the handlers above; sent counts packets from this side's send
     * methods.
     */
    public static long requests,accepted,rejected,glassesRequests,glassesAccepted,formedFlags,sent;
    public static String lastResult="none";
    public static final String PROTOCOL="1";
    /**
     * acceptMissingOr on both sides lets a peer that lacks this channel still connect.
     */
    public static final SimpleChannel CHANNEL=NetworkRegistry.newSimpleChannel(new ResourceLocation("brivilia","ironman43parts"),()->PROTOCOL,NetworkRegistry.acceptMissingOr(PROTOCOL),NetworkRegistry.acceptMissingOr(PROTOCOL));
    private static boolean registered;
    /**
     * Registration is queued on the main thread from common setup, and the flag keeps it to a
     * single run. Id 0 carries zone toggles and id 1 glasses toggles, both client-to-server only.
     */
    @Mod.EventBusSubscriber(modid="brivilia",bus=Mod.EventBusSubscriber.Bus.MOD) public static final class NanoPartsSetup43{private NanoPartsSetup43(){}@SubscribeEvent public static void setupNanoParts43(FMLCommonSetupEvent e){e.enqueueWork(()->{if(!registered){registered=true;CHANNEL.registerMessage(0,Zone.class,Zone::encode,Zone::decode,Zone::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));CHANNEL.registerMessage(1,Glasses.class,Glasses::encode,Glasses::decode,Glasses::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));}});}}
    /**
     * The zone is a signed byte, so toggleZone's range check rejects negative or large values. The
     * toggle runs on the server thread and is skipped when there is no sender.
     */
    public record Zone(byte zone){public void encode(FriendlyByteBuf b){b.writeByte(zone);}public static Zone decode(FriendlyByteBuf b){return new Zone(b.readByte());}public static void handle(Zone m,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();var p=c.getSender();c.enqueueWork(()->{if(p!=null)toggleZone(p,m.zone);});c.setPacketHandled(true);}}
    /**
     * Carries no payload; the sender alone identifies whose glasses to toggle.
     */
    public record Glasses(){public void encode(FriendlyByteBuf b){}public static Glasses decode(FriendlyByteBuf b){return new Glasses();}public static void handle(Glasses m,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();var p=c.getSender();c.enqueueWork(()->{if(p!=null)toggleGlasses(p);});c.setPacketHandled(true);}}
    /**
     * The cast keeps only the low byte of zone; values 0 to 9 pass through unchanged.
     */
    public static void sendZone(int zone){CHANNEL.sendToServer(new Zone((byte)zone));sent++;}
    public static void sendGlasses(){CHANNEL.sendToServer(new Glasses());sent++;}

    /**
     * Replaces the wanted mask outright, skipping the hologram and busy checks. instant backdates
     * the stamps 100000 ticks, longer than any duration, so the changes read as already finished.
     */
    public static boolean qaSet(ServerPlayer p,int mask,boolean instant){ItemStack s=IronMan43.housing(p);if(s.m_41619_()||IronMan43.deployed(s))return false;long now=p.m_9236_().m_46467_();apply(s,wanted(s),mask&ALL,instant?now-100000:now+START_DELAY);return true;}
    /**
     * Same backdating trick for the glasses; this is the only setter shown that works while
     * deployed.
     */
    public static boolean qaGlasses(ServerPlayer p,boolean on,boolean instant){ItemStack s=IronMan43.housing(p);if(s.m_41619_())return false;long now=p.m_9236_().m_46467_();setGlasses(s,on,instant?now-100000:now+START_DELAY);return true;}
    /**
     * Registers /ironman piece <zone> with zone limited to 0..9, and /ironman glasses.
     */
    @SubscribeEvent public static void partsCommands(RegisterCommandsEvent event){event.getDispatcher().register(Commands.m_82127_("ironman").then(Commands.m_82127_("piece").then(Commands.m_82129_("zone",IntegerArgumentType.integer(0,ZONES-1)).executes(c->pieceCommand(c.getSource(),IntegerArgumentType.getInteger(c,"zone"))))).then(Commands.m_82127_("glasses").executes(c->glassesCommand(c.getSource()))));}
    /**
     * If there is no hologram yet, it first forces glasses on with a backdated stamp so
     * toggleZone's hologram check can pass. It reports lastResult as an error or as feedback and
     * returns 1 only on success.
     */
    private static int pieceCommand(CommandSourceStack source,int zone)throws CommandSyntaxException{ServerPlayer p=source.m_81375_();ItemStack s=IronMan43.housing(p);if(!s.m_41619_()&&!IronMan43.deployed(s)&&!hologram(s,p.m_9236_().m_46467_()))setGlasses(s,true,p.m_9236_().m_46467_()-100000);if(!toggleZone(p,zone)){source.m_81352_(Component.m_237113_("Mark 85: "+lastResult));return 0;}source.m_288197_(()->Component.m_237113_("Mark 85: "+lastResult),false);return 1;}
    /**
     * Same reporting as pieceCommand, but for the glasses toggle.
     */
    private static int glassesCommand(CommandSourceStack source)throws CommandSyntaxException{ServerPlayer p=source.m_81375_();if(!toggleGlasses(p)){source.m_81352_(Component.m_237113_("Mark 85: "+lastResult));return 0;}source.m_288197_(()->Component.m_237113_("Mark 85: "+lastResult),false);return 1;}
}
