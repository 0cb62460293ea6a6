"""Sprite sheet data for every actor type (0-14, 16, 17; 15 is the font).

type_sheet(t) returns the sheet of actor type t as plain Python data:

    {'bitmaps': [(srcX, srcY, w, h), ...],
     'frames':  [{'parts': [(bitmap, flipBits, dx, dy), ...],
                  'body': (l, t, r, b), 'hit': (l, t, r, b) or None}, ...],
     'actions': [{'frames': [(frameIndex, duration), ...], 'motion': m}, ...],
     'motions': [(vx, vy, ax, ay), ...]}

How the game reads it (make_resources.py writes it into /a):
- bitmaps -> SpriteSheet.coords; a bitmap is a rectangle of the type's actor PNG
  (levelImages[type], GameCanvas.menuImagePaths[type]).
- frames -> SpriteSheet "animations": parts are drawn by SpriteSheet.drawFrame at the actor
  point plus (dx, dy); body is frameBoxes kind 0 and hit kind 1 (Actor.getBounds), boxes
  relative to the actor point, which is the feet of a figure. A frame without a hit box hurts
  nobody (an all-zero box never overlaps).
- actions -> actionFrames (frame, duration pairs; durations count draws, Actor.advanceFrame)
  and actionMotions (the motion index, Actor.loadMotion).
- motions -> SpriteSheet.motions, 8.8 fixed point (256 = 1 px per tick): x speed, y speed, x accel, y accel.
  Facing left mirrors the x values; an enemy's 'engaged' flag (and the player's in action 8)
  flips the y speed, so depth walks use a positive y speed.

An action is picked by the type's state table (Actor.selectTable, rows of five: state,
action, flags, savedFlags, -1); every action a table names exists here. Types 16 and 17
have no table: their actions come from the level records and cut-scene key frames.

image_size(t) gives the size of the PNG that holds all of type t's bitmaps; levels.py
paints each bitmap as one flat colour.
"""

# Motion speeds, 8.8 fixed point.
PX = 256

# Bottom of the body box of spawned enemy actors (type 6 actions 5 and 10, type 7 action 6).
# The player's strike box spans -34..-14 and a hit needs the two actor points within 10 px in
# depth, so a body whose bottom is at -44 or higher is never struck. This keeps the player
# from killing a spawned actor, whose death path writes GameCanvas.actorFlags[slotIndex]
# with a negative slotIndex.
GHOST_TOP = -46


def _humanoid(w, h, reach, extra=()):
    """Bitmaps and named frames of a standing figure w x h with its feet at the actor point.

    reach is how far the hit box of a strike frame goes in front of the actor point.
    extra lists additional (name, w, h, dx, dy, hit) bitmaps and frames.
    Returns (bitmaps, frames, names) where names maps a frame name to its index.
    """
    half = w // 2
    body = (-(half - 2), -h, half - 2, 0)
    low = (-(half - 2), -(h - 12), half - 2, 0)
    lying = (-(h // 2 - 4), -12, h // 2 - 4, 0)
    hit = (4, -h + 6, reach, -h // 3)
    # (name, w, h, dx, dy, body, hit)
    cells = [
        ('stand', w, h, -half, -h, body, None),
        ('walk', w, h, -half, -h, body, None),
        ('strike', w + 18, h, -half, -h, body, hit),
        ('hurt', w, h - 6, -half, -(h - 6), body, None),
        ('down', h, 12, -(h // 2), -12, lying, None),
        ('crouch', w + 4, h - 12, -(half + 2), -(h - 12), low, None),
        ('special', w, h, -half, -h, body, None),
    ]
    for name, ew, eh, dx, dy, ehit in extra:
        cells.append((name, ew, eh, dx, dy, (dx, dy, dx + ew, dy + eh), ehit))
    bitmaps = []
    frames = []
    names = {}
    x = 0
    for name, cw, ch, dx, dy, cbody, chit in cells:
        bitmaps.append((x, 0, cw, ch))
        names[name] = len(frames)
        frames.append({'parts': [(len(bitmaps) - 1, 0, dx, dy)], 'body': cbody, 'hit': chit})
        x += cw
    # The wind-up frame of an attack: the special bitmap, no hit box yet.
    names['windup'] = names['special']
    return bitmaps, frames, names


def _props(cells):
    """Bitmaps and frames of a still object: cells lists (w, h) per bitmap, drawn with the
    bottom centre at the actor point."""
    bitmaps = []
    frames = []
    x = 0
    for w, h in cells:
        bitmaps.append((x, 0, w, h))
        box = (-(w // 2), -h, w // 2, 0)
        frames.append({'parts': [(len(bitmaps) - 1, 0, -(w // 2), -h)], 'body': box, 'hit': None})
        x += w
    return bitmaps, frames


def _act(names, seq, motion=0):
    """One action: seq lists (frameName, duration)."""
    return {'frames': [(names[n], d) for n, d in seq], 'motion': motion}


# Common frame sequences of a fighter. Durations are in draws (one per tick).
IDLE = [('stand', 8)]
# The player's strikes show their hit box for one tick: a strike that lands on two ticks
# would, on a type 7 whose counter it just took below zero, set the counter back to 0
# (Actor.applyHit) and keep it alive.
STRIKE = [('windup', 2), ('strike', 1), ('stand', 2)]
WALK = [('walk', 3), ('stand', 3)]
PUNCH = [('windup', 2), ('strike', 2), ('stand', 2)]
SWING = [('windup', 3), ('strike', 2), ('stand', 3)]
HURT = [('hurt', 4)]
DOWN = [('hurt', 2), ('down', 8)]
GETUP = [('crouch', 4)]
DIE = [('hurt', 2), ('down', 10)]
STAND = [('stand', 4)]


def _player():
    # PLAYER_STATES: 28 rows, row n plays action n (Actor.updatePlayer).
    b, f, n = _humanoid(20, 40, 34, extra=[
        # action 21: the mount the rider follower shows (spawned at nearestActor).
        ('mount', 32, 14, -16, -14, None),
    ])
    motions = [
        (0, 0, 0, 0),                      # 0 stand
        (2 * PX, 0, 0, 0),                 # 1 walk (state 1)
        (0, 3 * PX // 2, 0, 0),            # 2 depth walk (state 8; up keys flip it)
        (4 * PX, 0, 0, 0),                 # 3 dash (state 3)
        (3 * PX // 2, -6 * PX, 0, PX),     # 4 jump rise (state 2): 6+5+...+1 = 21 px in 6 ticks
        (3 * PX // 2, PX, 0, PX),          # 5 jump fall (state 4): lands at lockY in 6 ticks
    ]
    a = [
        _act(n, STRIKE),                   # 0 punch (publishes left, baseDamage)
        _act(n, WALK, 1),                  # 1 walk
        _act(n, [('special', 6)], 4),      # 2 jump rise, 6 ticks
        _act(n, [('walk', 4), ('stand', 4)], 3),  # 3 dash, ends on animDone or a wall
        _act(n, [('special', 40)], 5),     # 4 jump fall, ends by landing
        _act(n, [('crouch', 2)]),          # 5 landing
        _act(n, STRIKE),                   # 6 second punch (right)
        _act(n, [('windup', 2), ('strike', 1), ('stand', 3)]),  # 7 finisher (up)
        _act(n, WALK, 2),                  # 8 depth walk
        _act(n, HURT),                     # 9 hurt by a boost hit
        _act(n, HURT),                     # 10 hurt by a special hit
        _act(n, [('windup', 3), ('strike', 1), ('stand', 2)]),  # 11 strong attack (fire)
        _act(n, [('crouch', 2)]),          # 12 jump take-off crouch
        _act(n, [('walk', 2)]),            # 13 dash start (double tap)
        _act(n, IDLE),                     # 14 idle
        _act(n, STRIKE),                   # 15 up attack (down flag, strongDamage)
        _act(n, STRIKE),                   # 16 follow attack (up)
        _act(n, STRIKE),                   # 17 spare attack
        _act(n, [('hurt', 2), ('down', 16)]),  # 18 death, then the retry screen
        _act(n, DOWN),                     # 19 knocked down by a guard hit
        _act(n, GETUP),                    # 20 get up
        _act(n, [('mount', 8)]),           # 21 rider follower (spawned type 0)
        _act(n, [('crouch', 3)]),          # 22 mount up
        _act(n, [('special', 2), ('strike', 2), ('special', 2)]),  # 23 ride attack (jump flag)
        _act(n, [('crouch', 3)]),          # 24 dismount
        _act(n, [('special', 2), ('strike', 3), ('special', 2)]),  # 25 ride special
        _act(n, [('special', 8)]),         # 26 ride idle
        _act(n, STAND),                    # 27 recover after the up attack
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': motions}


def _fighter_motions(speed, depth, extra=()):
    return [(0, 0, 0, 0), (speed, 0, 0, 0), (0, depth, 0, 0)] + list(extra)


def _type3():
    # CHASER_STATES: 31 rows, row n plays action n (Actor.updateChaser). Strikes publish:
    # states 5, 7 boost; 10, 11 special; 13 guard (applyMotion).
    b, f, n = _humanoid(22, 42, 40)
    m = _fighter_motions(3 * PX // 2, PX, [(3 * PX, 0, 0, 0)])  # 3 lunge
    a = [
        _act(n, WALK, 1),                  # 0 walk across
        _act(n, WALK, 2),                  # 1 walk in depth
        _act(n, WALK, 1),                  # 2 walk across (half health side)
        _act(n, WALK, 2),                  # 3 walk in depth (half health side)
        _act(n, [('windup', 4)]),          # 4 wind-up -> 5
        _act(n, [('strike', 2), ('stand', 3)]),  # 5 strike (boost)
        _act(n, [('windup', 3)]),          # 6 wind-up -> 7
        _act(n, [('strike', 2), ('stand', 3)]),  # 7 strike (boost)
        _act(n, IDLE),                     # 8 idle, decides
        _act(n, IDLE),                     # 9 idle, half health side
        _act(n, [('windup', 3), ('strike', 3), ('stand', 2)], 3),  # 10 lunge (special)
        _act(n, [('windup', 3), ('strike', 3), ('stand', 2)], 3),  # 11 lunge (special)
        _act(n, [('special', 6)]),         # 12 turns to the half health side
        _act(n, SWING),                    # 13 heavy strike (guard)
        _act(n, HURT),                     # 14 hurt
        _act(n, HURT),                     # 15 hurt
        _act(n, HURT),                     # 16 hurt
        _act(n, HURT),                     # 17 hurt
        _act(n, DIE),                      # 18 dies, pays its score
        _act(n, HURT),                     # 19 -> 30
        _act(n, HURT),                     # 20 -> 29
        _act(n, DOWN),                     # 21 -> 26
        _act(n, DOWN),                     # 22 -> 25
        _act(n, DOWN),                     # 23 -> 26
        _act(n, DOWN),                     # 24 -> 25
        _act(n, [('down', 6)]),            # 25 -> 29
        _act(n, [('down', 6)]),            # 26 -> 30
        _act(n, DOWN),                     # 27 -> 8
        _act(n, DOWN),                     # 28 -> 9
        _act(n, GETUP),                    # 29 -> 9
        _act(n, GETUP),                    # 30 -> 8
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type4():
    # BLINKER_STATES: 15 rows (Actor.updateBlinker). State 0 publishes boost.
    b, f, n = _humanoid(20, 38, 38)
    m = _fighter_motions(3 * PX // 2, PX)
    a = [
        _act(n, SWING),                    # 0 attack -> 9 or 10
        _act(n, GETUP),                    # 1 get up -> 14
        _act(n, HURT),                     # 2 hurt -> 11
        _act(n, HURT),                     # 3 hurt (ride strike) -> 11
        _act(n, DOWN),                     # 4 knocked down -> 1
        _act(n, HURT),                     # 5 hurt -> 1
        _act(n, HURT),                     # 6 hurt -> 11
        _act(n, HURT),                     # 7 hurt -> 11
        _act(n, DIE),                      # 8 dies, pays its score
        _act(n, WALK, 1),                  # 9 walk across
        _act(n, WALK, 2),                  # 10 walk in depth
        _act(n, IDLE),                     # 11 idle, decides
        _act(n, [('hurt', 4)]),            # 12 staggers: 14, or 8 when health is spent
        _act(n, HURT),                     # 13 -> 14
        _act(n, STAND),                    # 14 recover -> 11
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type5():
    # WALKER_STATES: 17 rows; row 8 plays action 3 and rows 10 and 11 swap (Actor.updateWalker).
    # States 3 (boost) and 5 (guard) strike.
    b, f, n = _humanoid(24, 40, 40)
    m = _fighter_motions(3 * PX // 2, PX)
    a = [
        _act(n, WALK, 1),                  # 0 walk across
        _act(n, WALK, 2),                  # 1 walk in depth
        _act(n, IDLE),                     # 2 idle, decides
        _act(n, [('strike', 2), ('stand', 3)]),  # 3 strike (boost) -> 4
        _act(n, STAND),                    # 4 follow-through -> 7
        _act(n, [('strike', 3), ('stand', 3)]),  # 5 strike (guard) -> 7
        _act(n, [('windup', 9)]),          # 6 wind-up, 8 ticks
        _act(n, STAND),                    # 7 backs off -> 0 or 1
        _act(n, STAND),                    # 8 (not named by the table)
        _act(n, DIE),                      # 9 dies, pays its score
        _act(n, HURT),                     # 10 hurt
        _act(n, HURT),                     # 11 hurt
        _act(n, HURT),                     # 12 hurt
        _act(n, DOWN),                     # 13 knocked down -> 16
        _act(n, DOWN),                     # 14 knocked down -> 16
        _act(n, HURT),                     # 15 -> 8
        _act(n, GETUP),                    # 16 get up -> 2
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type6():
    # CHASE_AI_STATES: 17 rows (Actor.updateChaseAi). States 3 and 5 publish boost, the rest
    # special. Actions 5 and 10 are the spawned shot and the strike at the player.
    b, f, n = _humanoid(20, 40, 36, extra=[
        ('shot', 12, 8, 0, -28, (0, -28, 12, -20)),
        ('pillar', 16, 48, -8, -48, (-10, -40, 10, 0)),
    ])
    # The shot and the pillar are spawned actors (no level record). Their body boxes sit
    # above the player's strike box (top -34): with the depth test (10 px) the player's
    # strike can never meet them, because a spawned actor that dies writes actorFlags at a
    # negative index (see GHOST_TOP).
    f[n['shot']]['body'] = (0, GHOST_TOP - 4, 12, GHOST_TOP)
    f[n['pillar']]['body'] = (-6, GHOST_TOP - 4, 6, GHOST_TOP)
    # The pillar's wind-up frame: same bitmap, no hit box.
    f.append({'parts': [(len(b) - 1, 0, -8, -48)], 'body': (-6, GHOST_TOP - 4, 6, GHOST_TOP),
              'hit': None})
    n['pillar_up'] = len(f) - 1
    m = _fighter_motions(3 * PX // 2, PX, [(5 * PX, 0, 0, 0)])  # 3 shot
    a = [
        _act(n, WALK, 1),                  # 0 walk across
        _act(n, WALK, 2),                  # 1 walk in depth
        _act(n, IDLE),                     # 2 idle, decides
        _act(n, SWING),                    # 3 strike (boost); charged: spawns a shot
        _act(n, [('special', 8)]),         # 4 casts; its end spawns the strike at the player
        _act(n, [('shot', 12)], 3),        # 5 shot, frees itself at the end
        _act(n, [('crouch', 3), ('special', 3)]),  # 6 jumps beside the player
        _act(n, HURT),                     # 7 hurt
        _act(n, HURT),                     # 8 hurt
        _act(n, DIE),                      # 9 dies, pays its score
        _act(n, [('pillar_up', 5), ('pillar', 2), ('pillar_up', 2)]),  # 10 strike at the player
        _act(n, HURT),                     # 11 hurt (ride strike)
        _act(n, HURT),                     # 12 -> 2
        _act(n, STAND),                    # 13 (not reached)
        _act(n, DOWN),                     # 14 knocked down -> 15
        _act(n, [('down', 4)]),            # 15 -> 16
        _act(n, GETUP),                    # 16 get up -> 2
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type7():
    # TURRET_STATES: 19 rows (Actor.updateTurret). Level records use action 10 (waits) or 12
    # (waits, then summons); action 6 is the summoned copy, which frees itself at its end.
    b, f, n = _humanoid(24, 44, 40)
    # The summoned copy (action 6) is a spawned actor: its frames keep their body above the
    # player's strike box (see GHOST_TOP).
    for name in ('special', 'stand'):
        ghost = dict(f[n[name]], body=(-10, GHOST_TOP - 4, 10, GHOST_TOP))
        n['copy_' + name] = len(f)
        f.append(ghost)
    # A hit on a type 7 whose counter is below zero sets it back to 0 (Actor.applyHit), and
    # it dies only from state 0 (updateTurret). So its reactions and death last one or two
    # ticks: from the hit that takes it below zero to its release takes 4 ticks, less than
    # the 5 between two strikes of the player.
    QUICK = [('hurt', 1)]
    m = _fighter_motions(PX, PX)
    a = [
        _act(n, IDLE),                     # 0 idle, decides
        _act(n, WALK, 1),                  # 1 walk across
        _act(n, WALK, 2),                  # 2 walk in depth
        _act(n, SWING),                    # 3 strike (boost)
        _act(n, [('windup', 4), ('strike', 3), ('stand', 3)]),  # 4 heavy strike (guard)
        _act(n, [('special', 8)]),         # 5 summons a copy
        _act(n, [('copy_special', 3), ('copy_stand', 3)]),  # 6 the copy: shows, frees itself
        _act(n, QUICK),                    # 7 hurt
        _act(n, QUICK),                    # 8 hurt
        _act(n, [('down', 1)]),            # 9 knocked down
        _act(n, [('crouch', 8)]),          # 10 waits for the player
        _act(n, GETUP),                    # 11 wakes -> 0
        _act(n, [('crouch', 8)]),          # 12 waits (summoner)
        _act(n, GETUP),                    # 13 wakes -> 0
        _act(n, QUICK),                    # 14 hurt (fire)
        _act(n, QUICK),                    # 15 hurt
        _act(n, QUICK),                    # 16 hurt (ride strike)
        _act(n, QUICK),                    # 17 hurt
        _act(n, [('down', 2)]),            # 18 dies, pays its score
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type13():
    # WANDERER_STATES: 13 rows (Actor.updateWanderer). Every state publishes a guard or boost
    # hit, so only the attack frames (actions 2, 3, 5) carry hit boxes.
    b, f, n = _humanoid(28, 52, 44)
    m = _fighter_motions(PX, PX)
    a = [
        _act(n, WALK, 1),                  # 0 walk across
        _act(n, WALK, 2),                  # 1 walk in depth
        _act(n, [('windup', 3), ('strike', 3), ('stand', 2)]),  # 2 spin attack, turns
        _act(n, [('windup', 4), ('strike', 3), ('stand', 3)]),  # 3 big attack, turns
        _act(n, GETUP),                    # 4 gets up -> 12
        _act(n, SWING),                    # 5 attack -> 12
        _act(n, HURT),                     # 6 hurt -> 12
        _act(n, DOWN),                     # 7 knocked down -> 12 -> 4
        _act(n, DIE),                      # 8 dies, pays its score
        _act(n, STAND),                    # 9 (not reached)
        _act(n, STAND),                    # 10 (not reached)
        _act(n, [('windup', 4)]),          # 11 gets ready, picks an attack
        _act(n, IDLE),                     # 12 idle, decides
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type2():
    # PICK_STATES: 20 rows (Actor.updatePick): hazards and breakables. States 0, 1 and 16
    # publish a guard hit of 20, so those actions carry hit boxes.
    cells = [
        (20, 20),   # 0 roller
        (24, 12),   # 1 spikes down
        (24, 24),   # 2 spikes up
        (24, 24),   # 3 crate
        (24, 18),   # 4 cracked crate
        (24, 8),    # 5 broken crate
        (16, 20),   # 6 pot
        (16, 8),    # 7 broken pot
    ]
    b, f = _props(cells)
    # Hazard frames: the same bitmaps with a hit box.
    f.append({'parts': [(0, 0, -10, -20)], 'body': (-10, -20, 10, 0), 'hit': (-10, -20, 10, 0)})
    f.append({'parts': [(2, 0, -12, -24)], 'body': (-12, -24, 12, 0), 'hit': (-12, -20, 12, 0)})
    roll, spikes, spikes_up, crate, cracked, broken, pot, shards, roll_hit, spike_hit = range(10)
    m = [(0, 0, 0, 0), (2 * PX, 0, 0, 0)]

    def act(seq, motion=0):
        return {'frames': list(seq), 'motion': motion}

    a = [
        act([(roll_hit, 3), (roll, 3)], 1),   # 0 rolls forward, hits
        act([(spike_hit, 6)]),                # 1 spikes up, hits -> 2
        act([(spikes, 8)]),                   # 2 spikes down, 12 ticks -> 1
        act([(crate, 8)]),                    # 3 crate; each hit moves it on
        act([(cracked, 4)]),                  # 4
        act([(cracked, 4)]),                  # 5
        act([(cracked, 4)]),                  # 6
        act([(cracked, 3), (broken, 3)]),     # 7 breaks -> 8 on the next hit
        act([(broken, 8)]),                   # 8 broken
        act([(pot, 8)]),                      # 9 pot
        act([(pot, 8)]),                      # 10 pot (level records)
        act([(pot, 2), (shards, 3)]),         # 11 breaks -> 12
        act([(shards, 8)]),                   # 12 leaves a drop, then goes
        act([(crate, 8)]),                    # 13 still
        act([(crate, 8)]),                    # 14 (not reached)
        act([(crate, 8)]),                    # 15 (not reached)
        act([(spike_hit, 6)]),                # 16 spikes up, hits -> 19
        act([(spikes, 8)]),                   # 17 waits 12 ticks -> 18
        act([(spikes_up, 3)]),                # 18 rising -> 19
        act([(spikes, 8)]),                   # 19 waits 12 ticks -> 16
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type8():
    # RUNNER_STATES: 4 rows (Actor.updateRunner): the drop walks to the player and is taken.
    # Its image is /or.png or /or_01.png (dropType), so the bitmap stays small.
    b, f = _props([(12, 12), (12, 6)])
    m = [(0, 0, 0, 0), (3 * PX // 2, 0, 0, 0), (0, PX, 0, 0)]
    a = [
        {'frames': [(0, 6)], 'motion': 0},          # 0 waits, decides
        {'frames': [(0, 3), (1, 3)], 'motion': 1},  # 1 moves across to the player
        {'frames': [(0, 3), (1, 3)], 'motion': 2},  # 2 moves in depth
        {'frames': [(1, 4)], 'motion': 0},          # 3 taken, frees itself
    ]
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _prop(cells, count, moving=()):
    """A scenery type whose table has count rows; action i shows bitmap i % len(cells).
    moving lists actions that drift across at 1 px per tick."""
    b, f = _props(cells)
    m = [(0, 0, 0, 0), (PX, 0, 0, 0)]
    a = []
    for i in range(count):
        a.append({'frames': [(i % len(f), 6), ((i + 1) % len(f), 6)] if i in moving
                  else [(i % len(f), 8)],
                  'motion': 1 if i in moving else 0})
    return {'bitmaps': b, 'frames': f, 'actions': a, 'motions': m}


def _type16():
    # Cut-scene actor: never drawn (drawActors skips it); key frames pick actions 0 and 1.
    f = [{'parts': [(0, 0, 0, 0)], 'body': (-4, -4, 4, 4), 'hit': None}]
    a = [{'frames': [(0, 8)], 'motion': 0}, {'frames': [(0, 8)], 'motion': 0}]
    return {'bitmaps': [(0, 0, 1, 1)], 'frames': f, 'actions': a, 'motions': [(0, 0, 0, 0)]}


def _type17():
    # Block: never drawn. Its record action (1-8) is its behaviour (Actor.updateBlock), and
    # the body box of the action's frame is the trigger area of actions 1, 3, 5 and 6: 32 px
    # wide and 96 px high around the block point, so a block at the middle of the floor band
    # meets the player at any depth.
    f = [{'parts': [(0, 0, 0, 0)], 'body': (-16, -48, 16, 48), 'hit': None}]
    a = [{'frames': [(0, 8)], 'motion': 0} for _ in range(9)]
    return {'bitmaps': [(0, 0, 1, 1)], 'frames': f, 'actions': a, 'motions': [(0, 0, 0, 0)]}


_BUILDERS = {
    0: _player,
    1: lambda: _prop([(24, 40), (24, 36)], 7),           # PATROL_STATES, 7 rows
    2: _type2,
    3: _type3,
    4: _type4,
    5: _type5,
    6: _type6,
    7: _type7,
    8: _type8,
    9: lambda: _prop([(32, 28)], 1),                     # READY_STATES, 1 row
    10: lambda: _prop([(20, 32), (20, 30)], 4, (1,)),    # WALK_STATES, 4 rows
    11: lambda: _prop([(40, 24)], 1),                    # PAUSE_STATES, 1 row
    12: lambda: _prop([(16, 48), (16, 44)], 6),          # SIMPLE_STATES, 6 rows
    13: _type13,
    14: lambda: _prop([(32, 24), (28, 20)], 5),          # STATIC_STATES, 5 rows
    16: _type16,
    17: _type17,
}

# Actions each type's state table names (Actor.selectTable); 16 and 17 have no table.
ACTION_COUNTS = {0: 28, 1: 7, 2: 20, 3: 31, 4: 15, 5: 17, 6: 17, 7: 19, 8: 4, 9: 1, 10: 4,
                 11: 1, 12: 6, 13: 13, 14: 5, 16: 2, 17: 9}


def type_sheet(t):
    """The sprite sheet of actor type t (0-14, 16, 17)."""
    return _BUILDERS[t]()


def image_size(t):
    """Width and height of the PNG that holds every bitmap of type t."""
    bitmaps = type_sheet(t)['bitmaps']
    return (max(x + w for x, y, w, h in bitmaps), max(y + h for x, y, w, h in bitmaps))


if __name__ == '__main__':
    # A quick self-check: action counts match the tables, every frame has a body box.
    for t in sorted(_BUILDERS):
        s = type_sheet(t)
        assert len(s['actions']) == ACTION_COUNTS[t], t
        assert all(f['body'] for f in s['frames']), t
        print(t, 'actions', len(s['actions']), 'frames', len(s['frames']),
              'motions', len(s['motions']), 'image', image_size(t))
