/*
 * Runs a timed scare session in which an NPC made through CitizensBridge appears near online
 * players, plays out one of several encounters, then vanishes. A repeating task calls tick about
 * once a second. tick feeds player samples to AdaptiveBrain, drops expired forced targets, ends
 * the session at its deadline, reapplies night and storm, keeps the tab-list anchor alive, and
 * calls makeDecision when a decision is due. makeDecision lets the brain pick a behavior for one
 * target. Each NPC encounter then runs its own repeating task, which ends in vanish or destroyNow,
 * and results go back to the brain through feedback. start saves world time and weather so that
 * stop can restore them.
 */
package me.alnedor.herobrineai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

final class HerobrineManager {
    /**
     * Horizontal (x, z) offsets of the four neighbouring columns, tried in this fixed order so the
     * first safe side wins.
     */
    private static final int[][] CARDINALS = {{1,0},{-1,0},{0,1},{0,-1}};
    private final HerobrineAIPlugin plugin; private final CitizensBridge citizens; private final AdaptiveBrain brain; private final Text text; private final Random random = new Random();
    /**
     * handles holds every live NPC, the tab anchor included. npcEntityIds mirrors their entity
     * UUIDs for isHerobrineEntity. forcedTargets maps a player UUID to an expiry time in epoch
     * milliseconds. savedWorldStates is keyed by world name.
     */
    private final Set<CitizensBridge.Handle> handles = ConcurrentHashMap.newKeySet(); private final Set<UUID> npcEntityIds = ConcurrentHashMap.newKeySet(); private final Map<UUID,Long> forcedTargets = new ConcurrentHashMap<>(); private final Map<String,WorldState> savedWorldStates = new HashMap<>();
    /**
     * All times are epoch milliseconds. tabAnchor is also in handles but is left out of the
     * visible count, so it never uses up the visible-NPC cap.
     */
    private boolean active, greeted; private long startedAt, endsAt, nextDecisionAt, nextSampleAt; private CitizensBridge.Handle tabAnchor;

    HerobrineManager(HerobrineAIPlugin plugin, CitizensBridge citizens, AdaptiveBrain brain, Text text){this.plugin=plugin;this.citizens=citizens;this.brain=brain;this.text=text;}
    /**
     * First run after 20 ticks, then every 20 ticks (about one second), so tick's time checks have
     * roughly one-second resolution.
     */
    void startSchedulers(){new BukkitRunnable(){@Override public void run(){tick();}}.runTaskTimer(plugin,20L,20L);}
    /**
     * Zeroing both deadlines makes the next tick sample at once and, if a session is active,
     * decide at once.
     */
    void reload(){nextDecisionAt=0L;nextSampleAt=0L;}
    /**
     * remainingSeconds rounds down and never goes below zero. visibleNpcCount skips the anchor and
     * any handle already marked destroyed.
     */
    boolean isActive(){return active;} long remainingSeconds(){return active?Math.max(0L,(endsAt-System.currentTimeMillis())/1000L):0L;} int visibleNpcCount(){int n=0;for(CitizensBridge.Handle h:handles)if(h!=tabAnchor&&!h.destroyed)n++;return n;}

    /**
     * The duration is drawn inclusively, for example min 30 and max 40 give 30 + nextInt(11), so
     * 30 to 40 minutes. max is clamped to at least min so the bound stays positive. The first
     * decision comes 12 to 30 seconds after start. World states are saved before forceAtmosphere
     * changes them, and active is set before createTabAnchor, which does nothing while inactive.
     */
    boolean start(boolean announce){if(active)return false;active=true;greeted=false;startedAt=System.currentTimeMillis();int min=Math.max(1,plugin.getConfig().getInt("general.active-duration-minutes.minimum",30));int max=Math.max(min,plugin.getConfig().getInt("general.active-duration-minutes.maximum",40));int duration=min+random.nextInt(max-min+1);endsAt=startedAt+duration*60_000L;nextDecisionAt=System.currentTimeMillis()+12_000L+random.nextInt(18_001);nextSampleAt=0L;saveWorldStates();forceAtmosphere();createTabAnchor();if(announce)Bukkit.broadcastMessage(text.color(plugin.getConfig().getString("messages.join","&eHerobrine joined the game")));return true;}
    /**
     * Returns early only when already inactive with no NPCs left. Iterating over a copy is needed
     * because destroyNow removes from handles. Saved states are cleared even when restoring is
     * turned off.
     */
    void stop(boolean announce){if(!active&&handles.isEmpty())return;active=false;forcedTargets.clear();for(CitizensBridge.Handle h:new ArrayList<>(handles))destroyNow(h);handles.clear();npcEntityIds.clear();tabAnchor=null;if(plugin.getConfig().getBoolean("general.restore-world-state-after-stop",true))restoreWorldStates();savedWorldStates.clear();if(announce)Bukkit.broadcastMessage(text.color(plugin.getConfig().getString("messages.leave","&eHerobrine left the game")));}
    void shutdown(){stop(false);}
    boolean isHerobrineEntity(Entity entity){return entity!=null&&npcEntityIds.contains(entity.getUniqueId());}
    /**
     * Profiles the player even when no session runs. The anchor call only acts while active.
     */
    void onPlayerJoin(Player player){brain.profile(player);createTabAnchor();}
    /**
     * The brain hears of every door opening. A spawn happens only when the roll is at or under the
     * chance, so .035 gives about 3.5%. The spot is 1.25 blocks past the door's corner along the
     * player-to-door line, moved to the block centre and searched up to 3 blocks up or down. It is
     * always private and lasts 45 ticks.
     */
    void onDoorOpened(Player player,Block door){brain.doorOpened(player);if(!active||!plugin.getConfig().getBoolean("encounters.door.enabled",true))return;double chance=plugin.getConfig().getDouble("encounters.door.automatic-chance-on-open",.035);if(random.nextDouble()>chance||visibleNpcCount()>=maximumVisible())return;Location p=player.getLocation();Vector dir=door.getLocation().toVector().subtract(p.toVector()).normalize();Location near=adjustToSafe(door.getLocation().add(dir.multiply(1.25)).add(.5,0,.5),3);if(near!=null)spawnObservation(player,near,Behavior.DOOR,true,45);}
    /**
     * A forced attack is never private, since spawnAttack passes no exclusive viewer when forced
     * is true.
     */
    boolean forceAttack(Player player){return active&&player!=null&&player.isOnline()&&spawnAttack(player,true);}
    boolean forceScream(Player player){return active&&player!=null&&player.isOnline()&&spawnScream(player,true);}
    /**
     * Durations under one second are raised to one second.
     */
    void target(Player player,long durationMs){forcedTargets.put(player.getUniqueId(),System.currentTimeMillis()+Math.max(1000L,durationMs));}
    /**
     * Returns null without targeting when nobody is online.
     */
    Player targetRandom(long durationMs){List<Player>players=onlinePlayers();if(players.isEmpty())return null;Player p=players.get(random.nextInt(players.size()));target(p,durationMs);return p;}
    void privateText(Player player,String message){player.sendMessage(text.color("&f<"+npcName()+"> "+message));}

    /**
     * Sampling runs whether or not a session is active, every samplePeriodTicks × 50 ms. The
     * modulo check is true only when now falls in the first second of each five-second span, so
     * with ticks about a second apart the atmosphere is usually reapplied about once per five
     * seconds. The anchor is rebuilt when missing, destroyed or left without an entity.
     */
    private void tick(){long now=System.currentTimeMillis();if(now>=nextSampleAt){nextSampleAt=now+brain.samplePeriodTicks()*50L;for(Player p:Bukkit.getOnlinePlayers())brain.sample(p);}forcedTargets.entrySet().removeIf(e->e.getValue()<=now);if(!active)return;if(now>=endsAt){stop(true);return;}if(plugin.getConfig().getBoolean("general.force-night-and-storm",true)&&(now%5_000L)<1_000L)forceAtmosphere();if(tabAnchor==null||tabAnchor.destroyed||citizens.entity(tabAnchor)==null)createTabAnchor();if(now>=nextDecisionAt){nextDecisionAt=now+brain.decisionPeriodTicks()*50L;makeDecision();}}

    /**
     * Three gates run in order: the visible cap, then the global roll (.74 lets about 74%
     * through), then a target must exist. Attack is allowed only after the configured minutes
     * since start. Observation looks for a spot behind the player. Only failures are reported
     * here; successful encounters report later through vanish or their own feedback call.
     */
    private void makeDecision(){if(visibleNpcCount()>=maximumVisible())return;if(random.nextDouble()>plugin.getConfig().getDouble("encounters.global-event-chance",.74))return;Player target=chooseTarget();if(target==null)return;EnumSet<Behavior>allowed=EnumSet.noneOf(Behavior.class);if(enabled("observation"))allowed.add(Behavior.OBSERVE);if(enabled("scream"))allowed.add(Behavior.SCREAM);if(enabled("door"))allowed.add(Behavior.DOOR);if(enabled("window"))allowed.add(Behavior.WINDOW);if(enabled("lightning"))allowed.add(Behavior.LIGHTNING);if(enabled("redstone-torch"))allowed.add(Behavior.TORCH);if(enabled("leaf-cutting"))allowed.add(Behavior.LEAVES);long minutes=(System.currentTimeMillis()-startedAt)/60_000L;if(enabled("attack")&&minutes>=plugin.getConfig().getInt("encounters.minimum-minutes-before-attack",6))allowed.add(Behavior.ATTACK);Behavior behavior=brain.choose(target,allowed);boolean success;switch(behavior){case OBSERVE->success=spawnObservation(target,findGround(target,minimumObserveDistance(),maximumObserveDistance(),true),Behavior.OBSERVE,privateEncounter(),maximumObservationTicks());case ATTACK->success=spawnAttack(target,false);case SCREAM->success=spawnScream(target,false);case DOOR->success=spawnNearDoor(target);case WINDOW->success=spawnAtWindow(target);case LIGHTNING->success=lightning(target);case TORCH->success=placeTorch(target);case LEAVES->success=cutLeaves(target);default->success=false;}if(!success)brain.feedback(target,behavior,false);}

    /**
     * Runs every 2 ticks and adds 2 to age, so maxTicks 90 ends after 45 runs. A private encounter
     * counts only the target as a watcher; otherwise any player within 40 blocks counts. Being
     * looked at ends it as a success, timing out ends it as a failure, and an ended session or a
     * departed target also vanishes it as a failure.
     */
    private boolean spawnObservation(Player target,Location location,Behavior behavior,boolean privateEncounter,long maxTicks){if(location==null||visibleNpcCount()>=maximumVisible())return false;CitizensBridge.Handle handle=spawnHandle(location,behavior,privateEncounter?target:null,false);if(handle==null)return false;citizens.face(handle,target.getEyeLocation());playSound(location,plugin.getConfig().getString("visuals.observation-sound","AMBIENT_CAVE"),.85F,.65F);greetOnce();new BukkitRunnable(){long age;@Override public void run(){if(handle.destroyed||!active||!target.isOnline()){cancel();if(!handle.destroyed)vanish(handle,target,false);return;}Entity e=citizens.entity(handle);if(e==null||!e.isValid()){cancel();destroyNow(handle);return;}citizens.face(handle,target.getEyeLocation());boolean seen=noticed(handle,privateEncounter?Collections.singleton(target):nearbyPlayers(e.getLocation(),40));if(seen){cancel();vanish(handle,target,true);return;}age+=2L;if(age>=maxTicks){cancel();vanish(handle,target,false);}}}.runTaskTimer(plugin,2L,2L);return true;}

    /**
     * Spawns 8 to 13 blocks behind the target. Required hits are drawn inclusively, for example 3
     * to 4. Each tick the task re-paths every 10 ticks and strikes when within √8 ≈ 2.83 blocks in
     * the same world with the cooldown spent. The gap between hits is at least 5 ticks. After 900
     * ticks (45 s) it gives up, counting it a success if any hit landed.
     */
    private boolean spawnAttack(Player target,boolean forced){if(visibleNpcCount()>=maximumVisible())return false;Location location=findGround(target,8,13,true);if(location==null)return false;CitizensBridge.Handle handle=spawnHandle(location,Behavior.ATTACK,privateEncounter()&&!forced?target:null,false);if(handle==null)return false;citizens.equipSword(handle);citizens.navigate(handle,target,(float)plugin.getConfig().getDouble("encounters.attack.speed-modifier",1.25));greetOnce();int minHits=Math.max(1,plugin.getConfig().getInt("encounters.attack.hits-minimum",3));int maxHits=Math.max(minHits,plugin.getConfig().getInt("encounters.attack.hits-maximum",4));int requiredHits=minHits+random.nextInt(maxHits-minHits+1);int delay=Math.max(5,plugin.getConfig().getInt("encounters.attack.hit-delay-ticks",14));double damage=Math.max(.1,plugin.getConfig().getDouble("encounters.attack.damage-per-hit",3.0));new BukkitRunnable(){int age,hits,cooldown;@Override public void run(){if(handle.destroyed||!active||!target.isOnline()||age>900){cancel();if(!handle.destroyed)vanish(handle,target,hits>0);return;}Entity e=citizens.entity(handle);if(e==null||!e.isValid()){cancel();destroyNow(handle);return;}if(age%10==0)citizens.navigate(handle,target,(float)plugin.getConfig().getDouble("encounters.attack.speed-modifier",1.25));if(cooldown>0)cooldown--;if(e.getWorld().equals(target.getWorld())&&e.getLocation().distanceSquared(target.getLocation())<=8&&cooldown<=0){target.damage(damage,e);target.swingMainHand();playSound(target.getLocation(),plugin.getConfig().getString("visuals.attack-sound","ENTITY_ZOMBIE_ATTACK_IRON_DOOR"),.95F,.7F);hits++;cooldown=delay;if(hits>=requiredHits){cancel();vanish(handle,target,true);return;}}age++;}}.runTaskTimer(plugin,1L,1L);return true;}

    /**
     * The spot is 3.2 blocks along the full view direction, pitch included, searched 5 blocks up
     * or down, with a fallback of 3 to 6 blocks in any direction. Scream is always shown only to
     * the target. SLOW at amplifier 4 is level V for 45 ticks. With force-look the player is
     * teleported in place each tick, turned toward a point 1.55 blocks above the NPC's feet. A
     * near-zero vector is skipped because setDirection needs a direction. It ends as a success
     * after at least 10 ticks; stopping early destroys it with no feedback.
     */
    private boolean spawnScream(Player target,boolean forced){if(visibleNpcCount()>=maximumVisible())return false;Vector direction=target.getEyeLocation().getDirection().normalize();Location projected=adjustToSafe(target.getLocation().add(direction.multiply(3.2)),5);if(projected==null)projected=findGround(target,3,6,false);if(projected==null)return false;CitizensBridge.Handle handle=spawnHandle(projected,Behavior.SCREAM,target,false);if(handle==null)return false;citizens.face(handle,target.getEyeLocation());greetOnce();playSound(target.getLocation(),plugin.getConfig().getString("visuals.scream-sound","ENTITY_GHAST_SCREAM"),1.4F,.55F);addEffect(target,"DARKNESS",50,0);addEffect(target,"SLOW",45,4);int ticks=Math.max(10,plugin.getConfig().getInt("encounters.scream.duration-ticks",34));boolean look=plugin.getConfig().getBoolean("encounters.scream.force-look",true);new BukkitRunnable(){int age;@Override public void run(){if(handle.destroyed||!active||!target.isOnline()){cancel();if(!handle.destroyed)destroyNow(handle);return;}Entity e=citizens.entity(handle);if(e==null){cancel();destroyNow(handle);return;}citizens.face(handle,target.getEyeLocation());if(look){Location local=target.getLocation();Vector toward=e.getLocation().add(0,1.55,0).toVector().subtract(target.getEyeLocation().toVector());if(toward.lengthSquared()>.001){local.setDirection(toward);target.teleport(local);}}age++;if(age>=ticks){cancel();vanish(handle,target,true);}}}.runTaskTimer(plugin,1L,1L);return true;}

    /**
     * Samples random blocks in a 21×7×21 box around the player, making locationAttempts × 3 tries,
     * and keeps only block types whose name ends in _DOOR. It returns on the first door with a
     * safe side, with spawnObservation's result, and does not try other doors.
     */
    private boolean spawnNearDoor(Player target){Location p=target.getLocation();int range=10;for(int attempt=0;attempt<brain.locationAttempts()*3;attempt++){int x=p.getBlockX()+random.nextInt(range*2+1)-range,y=p.getBlockY()+random.nextInt(7)-3,z=p.getBlockZ()+random.nextInt(range*2+1)-range;if(!isLoaded(p.getWorld(),x,z))continue;Block b=p.getWorld().getBlockAt(x,y,z);if(!b.getType().name().endsWith("_DOOR"))continue;for(int[]d:CARDINALS){Location spawn=adjustToSafe(b.getLocation().add(d[0]+.5,0,d[1]+.5),2);if(spawn!=null)return spawnObservation(target,spawn,Behavior.DOOR,true,70L);}}return false;}

    /**
     * The box is at least 9 blocks across, with y from -4 to +4. The NPC stands one block lower
     * beside a glass or pane block, found within 3 blocks up or down. The side is rejected when
     * the player's eye is within 1 block of the NPC's head height, which is 1.6 above its feet.
     */
    private boolean spawnAtWindow(Player target){Location p=target.getLocation();int range=Math.max(4,plugin.getConfig().getInt("encounters.window.scan-radius",12));for(int attempt=0;attempt<brain.locationAttempts()*5;attempt++){int x=p.getBlockX()+random.nextInt(range*2+1)-range,y=p.getBlockY()+random.nextInt(9)-4,z=p.getBlockZ()+random.nextInt(range*2+1)-range;if(!isLoaded(p.getWorld(),x,z))continue;Block b=p.getWorld().getBlockAt(x,y,z);String name=b.getType().name();if(!(name.contains("GLASS")||name.contains("PANE")))continue;for(int[]d:CARDINALS){Location spawn=adjustToSafe(b.getLocation().add(d[0]+.5,-1,d[1]+.5),3);if(spawn!=null&&target.getEyeLocation().toVector().subtract(spawn.clone().add(0,1.6,0).toVector()).lengthSquared()>1.0)return spawnObservation(target,spawn,Behavior.WINDOW,true,90L);}}return false;}

    /**
     * Once enabled this always succeeds, striking the player's own spot if no ground is found.
     * Real fire-starting lightning is used only when causes-fire is on; otherwise the strike is
     * visual only.
     */
    private boolean lightning(Player target){if(!plugin.getConfig().getBoolean("encounters.lightning.enabled",true))return false;Location location=findGround(target,6,18,false);if(location==null)location=target.getLocation();if(plugin.getConfig().getBoolean("encounters.lightning.causes-fire",false))location.getWorld().strikeLightning(location);else location.getWorld().strikeLightningEffect(location);brain.feedback(target,Behavior.LIGHTNING,true);return true;}

    /**
     * findGround only gives spots with passable feet, but the torch is still placed only on air.
     * The false argument skips physics updates on placement.
     */
    private boolean placeTorch(Player target){if(!plugin.getConfig().getBoolean("encounters.redstone-torch.change-terrain",true))return false;Location location=findGround(target,5,14,false);if(location==null)return false;Block block=location.getBlock();if(!block.getType().isAir())return false;block.setType(Material.REDSTONE_TORCH,false);brain.feedback(target,Behavior.TORCH,true);return true;}

    /**
     * Samples up to locationAttempts × 12 blocks in a 25×13×25 box (y from -4 to +8), stopping at
     * twice the maximum. The same block can be sampled twice. Half the candidates are removed, at
     * least 1 and at most the maximum: with 9 candidates and a maximum of 22, 4 go; with 1
     * candidate, 1 goes.
     */
    private boolean cutLeaves(Player target){if(!plugin.getConfig().getBoolean("encounters.leaf-cutting.change-terrain",true))return false;int maximum=Math.max(1,plugin.getConfig().getInt("encounters.leaf-cutting.maximum-leaves-per-event",22));Location p=target.getLocation();List<Block>candidates=new ArrayList<>();int range=12;for(int attempt=0;attempt<brain.locationAttempts()*12&&candidates.size()<maximum*2;attempt++){int x=p.getBlockX()+random.nextInt(range*2+1)-range,y=p.getBlockY()+random.nextInt(13)-4,z=p.getBlockZ()+random.nextInt(range*2+1)-range;if(!isLoaded(p.getWorld(),x,z))continue;Block block=p.getWorld().getBlockAt(x,y,z);if(block.getType().name().endsWith("_LEAVES"))candidates.add(block);}if(candidates.isEmpty())return false;Collections.shuffle(candidates,random);int count=Math.min(maximum,Math.max(1,candidates.size()/2));for(int i=0;i<count;i++)candidates.get(i).setType(Material.AIR,false);brain.feedback(target,Behavior.LEAVES,true);return true;}

    /**
     * The entity UUID is recorded only if Citizens reports an entity right after spawning. A null
     * result from Citizens leaves both sets unchanged.
     */
    private CitizensBridge.Handle spawnHandle(Location location,Behavior behavior,Player exclusive,boolean tab){CitizensBridge.Handle handle=citizens.spawn(location,npcName(),skinName(),behavior,exclusive,tab);if(handle==null)return null;handles.add(handle);Entity entity=citizens.entity(handle);if(entity!=null)npcEntityIds.add(entity.getUniqueId());return handle;}

    /**
     * Effects play one block above the feet before the NPC is destroyed. Feedback uses the
     * behavior stored on the handle, and is skipped for a null target.
     */
    private void vanish(CitizensBridge.Handle handle,Player target,boolean success){Entity entity=citizens.entity(handle);if(entity!=null){Location location=entity.getLocation().add(0,1,0);spawnParticles(location);playSound(location,plugin.getConfig().getString("visuals.vanish-sound","ENTITY_ENDERMAN_TELEPORT"),1.0F,.65F);}destroyNow(handle);if(target!=null)brain.feedback(target,handle.behavior,success);}

    /**
     * The entity is looked up before destroy so its UUID can still be taken out of npcEntityIds.
     */
    private void destroyNow(CitizensBridge.Handle handle){Entity entity=citizens.entity(handle);if(entity!=null)npcEntityIds.remove(entity.getUniqueId());citizens.destroy(handle);handles.remove(handle);}

    // Keeps a hidden NPC just above the world floor under spawn so the name stays in the tab list; one whose entity Citizens dropped is replaced.
    private void createTabAnchor(){if(!active||citizens.entity(tabAnchor)!=null)return;if(tabAnchor!=null)destroyNow(tabAnchor);World world=firstRelevantWorld();if(world==null)return;Location spawn=world.getSpawnLocation();Location hidden=new Location(world,spawn.getBlockX()+.5,world.getMinHeight()+1.0,spawn.getBlockZ()+.5);tabAnchor=spawnHandle(hidden,Behavior.OBSERVE,null,true);}

    /**
     * A player counts as noticing when the NPC's head point is between 0.1 and 30 blocks away
     * (squared 0.01 to 900) and within acos(.91), about 24.5°, of the view centre, with line of
     * sight to the entity. Offline players and players in other worlds are skipped.
     */
    private boolean noticed(CitizensBridge.Handle handle,Collection<Player>players){Entity entity=citizens.entity(handle);if(entity==null)return false;Location eye=entity.getLocation().add(0,1.55,0);for(Player player:players){if(!player.isOnline()||!player.getWorld().equals(entity.getWorld()))continue;Location pe=player.getEyeLocation();Vector toward=eye.toVector().subtract(pe.toVector());double distance=toward.lengthSquared();if(distance>900||distance<.01)continue;double dot=pe.getDirection().normalize().dot(toward.normalize());if(dot>=.91&&player.hasLineOfSight(entity))return true;}return false;}
    /**
     * Only players in the location's world are checked, compared by squared distance.
     */
    private List<Player> nearbyPlayers(Location location,double radius){List<Player>out=new ArrayList<>();double squared=radius*radius;for(Player player:location.getWorld().getPlayers())if(player.getLocation().distanceSquared(location)<=squared)out.add(player);return out;}
    /**
     * Picks a standable spot 5 blocks above to 8 below the target's block height, then falls back
     * to one above the highest block. Returns null after brain.locationAttempts() misses. With
     * behind set, the direction is the flattened view reversed and turned by up to 40 degrees
     * either way; otherwise any compass angle. A straight-up or straight-down view has no
     * horizontal part, so +Z is used before normalizing.
     */
    private Location findGround(Player target,int minDistance,int maxDistance,boolean behind){Location origin=target.getLocation();Vector facing=origin.getDirection().setY(0.0);if(facing.lengthSquared()<0.001)facing=new Vector(0,0,1);facing.normalize();if(behind)facing.multiply(-1);for(int attempt=0;attempt<brain.locationAttempts();attempt++){double distance=minDistance+random.nextDouble()*Math.max(1,maxDistance-minDistance);Vector direction;if(behind)direction=rotateY(facing.clone(),Math.toRadians(random.nextDouble()*80.0-40.0));else{double angle=random.nextDouble()*Math.PI*2.0;direction=new Vector(Math.cos(angle),0,Math.sin(angle));}int x=(int)Math.floor(origin.getX()+direction.getX()*distance),z=(int)Math.floor(origin.getZ()+direction.getZ()*distance);World world=origin.getWorld();if(plugin.getConfig().getBoolean("safety.never-load-new-chunks",true)&&!world.isChunkLoaded(x>>4,z>>4))continue;int baseY=origin.getBlockY();for(int y=baseY+5;y>=baseY-8;y--){Location candidate=new Location(world,x+.5,y,z+.5);if(isSafe(candidate))return candidate;}int y=world.getHighestBlockYAt(x,z)+1;Location candidate=new Location(world,x+.5,y,z+.5);if(isSafe(candidate))return candidate;}return null;}
    /**
     * Checks offsets in the order 0, +1, -1, +2, -2, and so on up to range, so the nearest safe
     * height wins. The result is centred on its block.
     */
    private Location adjustToSafe(Location base,int range){for(int y=0;y<=range;y++){Location up=base.clone().add(0,y,0);if(isSafe(up))return center(up);if(y>0){Location down=base.clone().add(0,-y,0);if(isSafe(down))return center(down);}}return null;}
    /**
     * With never-load-new-chunks off, every column counts as loaded, so the scans may reach
     * unloaded chunks.
     */
    private boolean isLoaded(World world,int x,int z){return!plugin.getConfig().getBoolean("safety.never-load-new-chunks",true)||world.isChunkLoaded(x>>4,z>>4);}
    /**
     * The lowest layer and the top layers are rejected so the floor and head blocks stay inside
     * the world. Solid floor and two passable blocks can each be turned off in config. Liquid at
     * the feet or head is always rejected.
     */
    private boolean isSafe(Location location){World world=location.getWorld();if(world==null)return false;int y=location.getBlockY();if(y<=world.getMinHeight()||y+1>=world.getMaxHeight())return false;Block feet=world.getBlockAt(location.getBlockX(),y,location.getBlockZ()),head=world.getBlockAt(location.getBlockX(),y+1,location.getBlockZ()),floor=world.getBlockAt(location.getBlockX(),y-1,location.getBlockZ());if(plugin.getConfig().getBoolean("safety.require-solid-floor",true)&&!floor.getType().isSolid())return false;if(plugin.getConfig().getBoolean("safety.require-two-air-blocks",true)&&(!feet.isPassable()||!head.isPassable()))return false;return!feet.isLiquid()&&!head.isLiquid();}
    /**
     * Keeps yaw and pitch and snaps x and z to the block centre.
     */
    private Location center(Location location){return new Location(location.getWorld(),location.getBlockX()+.5,location.getBlockY(),location.getBlockZ()+.5,location.getYaw(),location.getPitch());}
    /**
     * Rotates about the Y axis by the standard formula. A 90° turn maps (1,0,0) to (0,0,1).
     */
    private Vector rotateY(Vector vector,double radians){double cos=Math.cos(radians),sin=Math.sin(radians);return new Vector(vector.getX()*cos-vector.getZ()*sin,vector.getY(),vector.getX()*sin+vector.getZ()*cos);}
    /**
     * Online players with an unexpired forced entry come first, picked uniformly. Otherwise any
     * online player is picked. Returns null when nobody is online.
     */
    private Player chooseTarget(){long now=System.currentTimeMillis();List<Player>forced=new ArrayList<>();for(Map.Entry<UUID,Long>entry:forcedTargets.entrySet())if(entry.getValue()>now){Player player=Bukkit.getPlayer(entry.getKey());if(player!=null&&player.isOnline())forced.add(player);}if(!forced.isEmpty())return forced.get(random.nextInt(forced.size()));List<Player>players=onlinePlayers();return players.isEmpty()?null:players.get(random.nextInt(players.size()));}
    private List<Player> onlinePlayers(){List<Player>out=new ArrayList<>();for(Player player:Bukkit.getOnlinePlayers())if(player.isOnline())out.add(player);return out;}
    /**
     * With the default .66, about two in three encounters are private.
     */
    private boolean privateEncounter(){return random.nextDouble()<plugin.getConfig().getDouble("encounters.private-encounter-chance",.66);}
    /**
     * greeted is set only once a message is sent, so an empty list leaves it unset and each later
     * encounter checks again.
     */
    private void greetOnce(){if(greeted)return;List<String> messages=plugin.getConfig().getStringList("messages.greetings");if(messages.isEmpty())return;greeted=true;String selected=messages.get(random.nextInt(messages.size()));Bukkit.broadcastMessage(text.color("&f<"+npcName()+"> "+selected));}
    /**
     * This runs from start after savedWorldStates is cleared. Without affect-all-worlds,
     * affectedWorlds therefore falls back to firstRelevantWorld here.
     */
    private void saveWorldStates(){savedWorldStates.clear();for(World world:affectedWorlds())savedWorldStates.put(world.getName(),new WorldState(world.getTime(),world.hasStorm(),world.isThundering()));}
    /**
     * Time 18000 is midnight. Storm and thunder are both switched on.
     */
    private void forceAtmosphere(){if(!plugin.getConfig().getBoolean("general.force-night-and-storm",true))return;for(World world:affectedWorlds()){world.setTime(18_000L);world.setStorm(true);world.setThundering(true);}}
    /**
     * Worlds are matched by name, and any world with no saved state is left as it is.
     */
    private void restoreWorldStates(){for(World world:Bukkit.getWorlds()){WorldState state=savedWorldStates.get(world.getName());if(state==null)continue;world.setTime(state.time());world.setStorm(state.storm());world.setThundering(state.thunder());}}
    /**
     * Without affect-all-worlds, the world saved at start stays the session's, so forcing and
     * restoring reach the same world.
     */
    private List<World> affectedWorlds(){if(plugin.getConfig().getBoolean("general.affect-all-worlds",true))return Bukkit.getWorlds();if(!savedWorldStates.isEmpty()){List<World>saved=new ArrayList<>();for(World world:Bukkit.getWorlds())if(savedWorldStates.containsKey(world.getName()))saved.add(world);return saved;}World world=firstRelevantWorld();return world==null?Collections.emptyList():Collections.singletonList(world);}
    /**
     * Uses the world of a chosen target, who may be a forced one and is otherwise random. Falls
     * back to the first loaded world, or null if no world is loaded.
     */
    private World firstRelevantWorld(){Player player=chooseTarget();if(player!=null)return player.getWorld();List<World> worlds=Bukkit.getWorlds();return worlds.isEmpty()?null:worlds.get(0);}
    /**
     * The secondary burst uses a quarter of the main count, at least 4, so 45 gives 11.
     */
    private void spawnParticles(Location location){int count=Math.max(1,plugin.getConfig().getInt("visuals.vanish-particle-count",45));Particle vanish=particle(plugin.getConfig().getString("visuals.vanish-particles","PORTAL"),Particle.PORTAL);Particle smoke=particle(plugin.getConfig().getString("visuals.secondary-particles","SMOKE_LARGE"),Particle.SMOKE_LARGE);location.getWorld().spawnParticle(vanish,location,count,.45,.8,.45,.06);location.getWorld().spawnParticle(smoke,location,Math.max(4,count/4),.35,.6,.35,.02);}
    /**
     * Names are upper-cased, so config case doesn't matter. An unknown or null name throws inside
     * the try and returns the fallback.
     */
    private Particle particle(String value,Particle fallback){try{return Particle.valueOf(value.toUpperCase());}catch(Exception e){return fallback;}}
    /**
     * An unknown or null sound name is skipped without playing anything.
     */
    private void playSound(Location location,String value,float volume,float pitch){try{Sound sound=Sound.valueOf(value.toUpperCase());location.getWorld().playSound(location,sound,volume,pitch);}catch(Exception ignored){}}
    /**
     * An unknown effect name does nothing. The three false flags hide the effect's particles,
     * ambient look and icon.
     */
    private void addEffect(Player player,String effectName,int duration,int amplifier){PotionEffectType type=PotionEffectType.getByName(effectName);if(type!=null)player.addPotionEffect(new PotionEffect(type,duration,amplifier,false,false,false));}
    /**
     * Encounters with no enabled key count as on. The cap is at least 1.
     */
    private boolean enabled(String name){return plugin.getConfig().getBoolean("encounters."+name+".enabled",true);} private int maximumVisible(){return Math.max(1,plugin.getConfig().getInt("general.maximum-visible-npcs",1));}
    /**
     * The minimum distance is at least 4 and the maximum at least the minimum. Observation time is
     * seconds × 20 ticks, at least 40, so the default 18 gives 360.
     */
    private int minimumObserveDistance(){return Math.max(4,plugin.getConfig().getInt("encounters.observation.minimum-distance",12));} private int maximumObserveDistance(){return Math.max(minimumObserveDistance(),plugin.getConfig().getInt("encounters.observation.maximum-distance",25));} private long maximumObservationTicks(){return Math.max(40L,plugin.getConfig().getInt("encounters.observation.maximum-seconds",18)*20L);}
    private String npcName(){return plugin.getConfig().getString("general.npc-name","Herobrine");} private String skinName(){return plugin.getConfig().getString("general.skin-player","Mojang");}
    /**
     * Snapshot of one world's time and weather, taken at start and applied back on stop.
     */
    private record WorldState(long time,boolean storm,boolean thunder){}
}
