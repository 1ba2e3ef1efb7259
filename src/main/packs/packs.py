#!/usr/bin/env python3
"""Writes the game's packs into the directory given (the build runs it into target/classes).

A pack is an unsigned short entry count, then each entry as an int byte length and its bytes
(big-endian), read by Resources.readPack. Packs shipped now are those boot opens:
  /3     entry 0: the splash sprite
  /0     entries 0-3: game data and font metrics read by GameLoop.loadGameData (levels.py)
  /2_XX  entries 0 and 1: the menu and race string tables, one pack per language code (English
         text in all for now)
  /4     entries 0-2: the font sprites
  /6     entries 0-16: menu sprites (boot keeps entry 16)
  /7     entry i: sound id i as a MIDI file
levels.py adds the data the race and menu loaders read: the tracks (/1), the cars (/5), the race
art (/3, /4, /6).
Sprite entries are the bytes of sprites.sprite_bytes(pack, entry) when sprites.py stands beside
this script, else empty placeholders.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
try:
    from sprites import sprite_bytes
except ImportError:
    def sprite_bytes(pack, entry):
        return b""

from levels import add_level_data

LANGUAGES = ["EN", "FR", "DE", "IT", "SP", "PT", "RU", "TR", "BR"]
STRING_COUNT = 512
SOUND_COUNT = 35
NEUTRAL = "-"

# English text by string id (written in capitals: the fonts have no small letters), from each id's use
# in the code; "%s" is filled by Resources.format. Two tables share the ids: the menu table (entry 0,
# STRINGS) that the menus read, and the race table (entry 1, RACE_STRINGS) that GameLoop loads over it
# from the race loading (42) to the unload (43), for the race, pause, results and tutorial screens.
STRINGS = {}
STRINGS.update(zip(range(335, 343), ["Rookie Cup", "Bronze Cup", "Silver Cup", "Gold Cup",
                                     "Street Cup", "Night Cup", "Pro Cup", "Master Cup"]))
STRINGS.update(zip(range(328, 334), ["Harbor", "Canyon", "Coast", "Downtown", "Desert", "Hills"]))
# The race types' names (raceTypeTable column 0: 351 type 0, 352 type 1, 355 type 2, 353 type 3, 354
# type 4, 356 type 5, 357 type 6) and descriptions (column 2, 410 + type: race loading, help pages).
STRINGS.update(zip(range(351, 358), ["Race", "Collector", "Time Trial", "Elimination", "Flat Out",
                                     "Bet Race", "Cash Run"]))
STRINGS.update(zip(range(410, 417), ["Finish in the top three.",
                                     "Pick up the bonuses on the road before the time runs out.",
                                     "Hold top speed on the road as long as you can.",
                                     "Finish within the target time.",
                                     "Finish the race: the third crash puts you out.",
                                     "Bet on beating your rival: a win pays twice your bet.",
                                     "Earn money before the time runs out: pass cars, pick up bonuses, "
                                     "use nitro."]))
# The career objectives by goal type (goalTexts column 1 in the menus and on the results, column 2
# in the race; %s is the target, goal type 5 gets the speed unit appended).
OBJECTIVES = ["Pass %s cars", "%s s at top speed", "Earn $%s", "%s s on nitro", "Pick up %s bonuses",
              "Reach %s", "At most %s off-roads", "Use nitro %s times", "Hold top speed %s s"]
STRINGS.update({[454, 451, 452, 453, 455, 460, 461, 457, 459][g]: OBJECTIVES[g] for g in range(9)})
# The cars (carTable column 3), rank titles, garage part categories and levels (levels.parts).
STRINGS.update(zip(range(316, 327), ["Roadster", "Coupe", "Hatchback", "Muscle", "GT", "Rally",
                                     "Sport", "Turbo", "Classic", "Super", "Prototype"]))
STRINGS.update(zip(range(439, 448), ["Rookie", "Amateur", "Racer", "Pro", "Expert", "Veteran",
                                     "Champion", "Master", "Legend"]))
STRINGS.update(zip(range(474, 486), ["Paint", "Decals", "Engine", "Turbo", "Gearbox", "Exhaust",
                                     "Tires", "Nitro", "Suspension", "Stage 1", "Stage 2", "Stage 3"]))
STRINGS.update(zip(range(383, 391), ["Use nitro on straights.", "Brake before sharp turns.",
                                     "Upgrade your car in the garage.", "Win cups to unlock cars.",
                                     "Pass cars to earn money.", "Stay off the grass.",
                                     "Watch the traffic ahead.", "Each race type has its own goal."]))
# Help pages 0-6 (helpPages; pages 7-13 are the race types' descriptions above).
STRINGS.update(zip(range(403, 410), ["Left and right steer. Down brakes. The car speeds up by itself.",
                                     "Fire uses the nitro once its gauge is full. Fast driving fills it.",
                                     "The left soft key pauses the race.",
                                     "Win career races to earn money and rank points.",
                                     "A higher rank opens new cups, cars and parts.",
                                     "Spend your money on cars and parts in the career.",
                                     "Each career race has two objectives. Meet them for a bonus."]))
# Unlock page subtitles (419 + page: cups, races, cars, parts, items).
STRINGS.update(zip(range(419, 424), ["New cup", "New race", "New car", "New part", "New item"]))
# The unlockable items (name, description).
STRINGS.update({468: "Insurance", 469: "Nitro Start", 470: "Sponsor",
                471: "A crash costs only a quarter of your race money.",
                472: "Start each race with a full nitro gauge.",
                473: "Earn a fifth more career score from each race."})
# Credits lines (the credits screen shows ids 33 to 276; these ids are used by nothing else).
STRINGS.update({i: "" for i in range(35, 277)})
STRINGS.update(zip(range(38, 56), ["", "Developed by", "The developers", "", "Programming", "The programmers",
                                   "", "Art", "The artists", "", "Music and sound", "The composers", "",
                                   "Testing", "The testers", "", "Thank you for playing!", ""]))
STRINGS.update({
    1: "Select", 2: "Back", 3: "Tutorial", 4: "Play the tutorial?", 6: "Press fire", 9: "Are you sure?",
    14: "Not enough money!", 15: "Turn sound off?", 16: "No", 17: "Yes",
    18: "Sound", 20: "Music", 21: "On", 22: "Off", 24: "km/h", 25: "mph", 26: "s",
    27: "hp", 28: "g", 29: "Units", 30: "Language", 32: "Racing", 33: "Credits", 34: "Version ",
    277: "Career", 279: "Quick Race", 281: "How to play", 283: "About", 284: "Exit game", 286: "More Games",
    293: "New Career", 294: "Continue Career", 295: "Progress", 296: "Statistics", 297: "Options", 298: "Help",
    299: "Credits", 300: "Exit", 301: "More Games", 302: "Racing", 303: "Results", 304: "Help",
    305: "Support", 307: "Cars", 308: "Arcade", 309: "Completed", 310: "Choose your car",
    311: "Enter your name", 312: "Exit", 313: "Items", 314: "Garage", 315: "Your bet",
    343: "Top speed", 344: "Grip", 358: "Tutorial", 359: "Power", 360: "0-60 mph", 361: "0-100 km/h",
    362: "???", 363: "Reset all progress?", 364: "Reset progress", 377: "Locked", 380: "Progress reset.",
    392: "Standard", 393: "Requires", 396: "Unlocked", 397: "You have unlocked", 418: "Learn to race.",
    449: "Price", 467: "Cups", 503: "Congratulations!", 504: "Visit our site for more games.",
    505: "You have completed every race!", 506: "Language",
})

RACE_STRINGS = {}
# The start notice (messageId 0) and HUD sample, pause items (defaultPauseItems, supportMenuItems) and
# their confirm, the in-race options, the lost race's question.
RACE_STRINGS.update({
    0: "Go!", 1: "Select", 2: "Back", 4: "Resume", 6: "Hints", 7: "Options", 9: "Restart", 10: "Quit race",
    11: "Exit game", 12: "More Games", 14: "Sound", 16: "Off", 17: "On", 18: "Music", 19: "Units", 22: "Are you sure?",
    23: "Yes", 24: "No", 35: "Try again?", 36: "km/h", 37: "mph", 74: "Race lost",
    100: "Time bonus!", 106: "Nitro start!", 110: "bonuses", 163: "Bonus", 164: "$",
})
# The goals listed before the start of types 2, 3, 6 and 1, and the objectives (goalTexts).
RACE_STRINGS.update({165: "Hold top speed for", 166: "Finish within", 167: "Earn", 168: "Pick up"})
RACE_STRINGS.update({text_id: OBJECTIVES[g] for g in range(9)
                     for text_id in ([454, 451, 452, 453, 455, 460, 461, 457, 459][g],
                                     [153, 150, 151, 152, 154, 159, 160, 156, 158][g])})
# The hint pages (hintTextIds 25-32).
RACE_STRINGS.update(zip(range(25, 33), ["Left and right steer. Down brakes.",
                                        "The car speeds up by itself.",
                                        "Fire uses the nitro once its gauge is full.",
                                        "Fast driving fills the nitro gauge.",
                                        "Hitting traffic slows you down.",
                                        "Stay on the road: the grass slows you down.",
                                        "Watch your place and the time on the top of the screen.",
                                        "The left soft key pauses the race."]))
# Why a race was lost (raceTypeTable column 6, per race type).
RACE_STRINGS.update(zip(range(169, 177), ["You finished in position %s.", "You were too slow.",
                                          "You lost your bet.", "You picked up %s bonuses.",
                                          "You picked up %s bonus.", "Time is up.", "You needed $%s.",
                                          "Out after %s crashes."]))
# The results: title, result line, medal box (435 + place), the type-5 box.
RACE_STRINGS.update({303: "Results", 400: "You won!", 401: "Race over", 435: "Gold", 436: "Silver",
                     437: "Bronze", 356: "Bet won!"})

# The tutorial's messages (screen 59, one per step) and the line under each (149, also the results'
# prompt).
RACE_STRINGS.update({
    121: "Welcome to the tutorial!", 122: "Learn here how to race.",
    123: "This panel shows your speed and gear.", 124: "This is your place in the race.",
    125: "This is the lap you are on.", 126: "Race messages show here.",
    127: "This is your nitro gauge.", 128: "The car drives itself. Left and right steer.",
    129: "Press down to brake. Stop the car now!", 130: "You did not stop in time. Try again.",
    131: "Well done! Drive on.", 132: "Now keep your speed up.", 133: "Drive fast and stay on the road!",
    134: "Watch out for the traffic.", 135: "Hitting a car slows you down.",
    136: "Steer around the cars ahead.", 137: "Now test your reactions.",
    138: "Press fire within five seconds!", 139: "Drive fast to fill the nitro gauge!",
    140: "The nitro gauge is full.", 141: "Press fire to use the nitro!",
    142: "Well done!", 143: "The tutorial is over. Good luck!",
    144: "Too slow. Try again.", 145: "Too late. Try again.",
    146: "The gauge is not full yet. Try again.", 147: "You did not use the nitro. Try again.",
    148: "You reached the finish! The tutorial is over.", 149: "Press fire to go on.",
})


def pack(entries):
    out = struct.pack(">H", len(entries))
    for data in entries:
        out += struct.pack(">i", len(data)) + data
    return out


def string_table(strings):
    out = struct.pack(">H", STRING_COUNT)
    for i in range(STRING_COUNT):
        data = strings.get(i, NEUTRAL).upper().replace("%S", "%s").encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def midi(note):
    """A one-track MIDI file playing one note for a quarter beat at 120 bpm."""
    track = bytes([0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def sprites(name, count):
    return [sprite_bytes(name, i) for i in range(count)]


def main(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    packs = {"3": sprites("3", 1), "0": [b""], "4": sprites("4", 3), "6": sprites("6", 17),
             "7": [midi(48 + i) for i in range(SOUND_COUNT)]}
    for code in LANGUAGES:
        packs["2_" + code] = [string_table(STRINGS), string_table(RACE_STRINGS)]
    add_level_data(packs, LANGUAGES)
    for name, entries in packs.items():
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(pack(entries))


if __name__ == "__main__":
    main(sys.argv[1])
