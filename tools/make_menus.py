#!/usr/bin/env python3
"""Writes the start-up and menu resources into src/main/resources:

  /langs.utf8             language names and two-letter codes
  /text_en.utf8, ...      the text tables, one file per language (3 pages)
  /MainMenuGraph.twe      main menu graph, frames 1..22
  /PauseMenuGraph.twe     pause menu graph, frame 23

Run by hand from anywhere: python3 tools/make_menus.py
Formats: see GameCanvas.loadStringTable, the langs task (12) in updateFrame and loadMenuGraph.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Text ids. An id is (page << 16) | global line. Page 0 holds lines 0..85, page 1 lines 86..115,
# page 2 lines 116 on. The line numbers the code uses are fixed; the rest are ours.
# ---------------------------------------------------------------------------------------------
PAGE0, PAGE1 = 86, 30
P1 = 1 << 16
P2 = 2 << 16

# Our own ids (free lines): page 0 for short labels (also used by the pause graph), page 1 for
# the rest of the main menu.
YES, NO, RESUME, RESTART, QUIT = 2, 3, 4, 5, 6
SOUND, TIPS, LANGUAGE, PAUSED = 12, 13, 14, 15
PLAY, MORE, START = 17, 18, 19
OPTIONS, HELP, ABOUT, EXIT, PRACTICE, ACHIEVEMENTS, HIGHSCORES = 25, 26, 27, 28, 29, 30, 31
NEWGAME, SELECTLEVEL, MAINMENU, RESET, ERASE = 32, 33, 34, 36, 37
ASK_SOUND, PRESS_START, GAME_TITLE = 88, 89, 90
NORMAL_LEVELS, SPIN_LEVELS = 92, 93
SCROLL_LEVELS, NO_SPIN, NO_SCROLL, NOT_EARNED, ASK_EXIT, ASK_ERASE, ASK_NEWGAME, ENTER_NAME, \
    SAVE_FAILED, YOUR_NAME, NOTHING_HERE = 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106

TEXT = {}

TEXT['en'] = {
    0: "Loading...",
    1: "Continue",
    YES: "Yes", NO: "No", RESUME: "Resume", RESTART: "Restart", QUIT: "Quit",
    7: "OK",
    8: "Back",
    9: "Delete",
    10: "OK",
    11: "Menu",
    SOUND: "Sound", TIPS: "Tips", LANGUAGE: "Language", PAUSED: "Paused",
    16: "Leave",
    PLAY: "Play", MORE: "More", START: "Start",
    20: "Skip",
    21: "Sound: on",
    22: "Sound: off",
    23: "Tips: on",
    24: "Tips: off",
    OPTIONS: "Options", HELP: "Help", ABOUT: "About", EXIT: "Exit", PRACTICE: "Practice",
    ACHIEVEMENTS: "Achievements", HIGHSCORES: "High scores", NEWGAME: "New game",
    SELECTLEVEL: "Select level", MAINMENU: "Main menu",
    35: "Aim the launcher with Left and Right, or 4 and 6. Fire with the fire key or 5.\n"
        "Match three or more bubbles of one colour to pop them. Bubbles that lose their hold "
        "fall off.\n"
        "Clear the board before the bubbles reach the danger zone.\n"
        "Some shots let you aim higher or lower with Up and Down.\n"
        "The right soft key pauses the game.",
    RESET: "Reset", ERASE: "Erase progress",
    # 38..52 achievement names
    38: "Big pop", 39: "Combo", 40: "Trick shot", 41: "Avalanche", 42: "High roller",
    43: "Chain reaction", 44: "Drop zone", 45: "Sharpshooter", 46: "Hat trick", 47: "Green fan",
    48: "Big score", 49: "Bouncer", 50: "Long chain", 51: "Spin master", 52: "Steady hand",
    53: "Level $0",
    # 54..68 achievement descriptions (menu)
    54: "Pop seven bubbles in one turn.",
    55: "Make a combo of five.",
    56: "Pull off a trick shot.",
    57: "Clear fourteen bubbles in one turn.",
    58: "Reach 150000 points in total.",
    59: "Hit five in a row.",
    60: "Drop bubbles off the board.",
    61: "Finish a level without a miss.",
    62: "Score three times in one turn.",
    63: "Fire one hundred green bubbles.",
    64: "Score 15000 points in one level.",
    65: "Bounce a shot four times.",
    66: "Chain ten pops.",
    67: "Clear a spinning level in style.",
    68: "Play five steady turns in a row.",
    69: "Welcome!\n"
        "Aim with Left and Right and fire with the fire key.\n"
        "Match three or more bubbles of one colour to pop them.\n"
        "Clear the board to win the level.",
    # 70..84 achievement pop-up texts
    70: "Seven bubbles in one turn!",
    71: "A combo of five!",
    72: "What a trick shot!",
    73: "Fourteen bubbles in one turn!",
    74: "150000 points in total!",
    75: "Five in a row!",
    76: "You dropped bubbles!",
    77: "A level without a miss!",
    78: "Three times in one turn!",
    79: "One hundred green bubbles!",
    80: "15000 points in one level!",
    81: "Four bounces!",
    82: "Ten pops in a chain!",
    83: "Spinning level cleared in style!",
    84: "Five steady turns!",
    85: "Achievement!",
    # page 1
    86: "Sound is off",
    87: "Sound is on",
    ASK_SOUND: "Turn the sound on?",
    PRESS_START: "Press Start",
    GAME_TITLE: "Bubble Game",
    91: "Exit",
    NORMAL_LEVELS: "Normal levels",
    SPIN_LEVELS: "Spinning levels",
    94: "Language",
    95: "$0\nVersion $1\n$2\n\nA bubble popping puzzle game.",
    SCROLL_LEVELS: "Scrolling levels",
    NO_SPIN: "No spinning level is unlocked yet.",
    NO_SCROLL: "No scrolling level is unlocked yet.",
    NOT_EARNED: "Not earned yet",
    ASK_EXIT: "Exit the game?",
    ASK_ERASE: "Erase all progress, achievements and high scores?",
    ASK_NEWGAME: "Start a new game? Your progress will be lost.",
    ENTER_NAME: "Enter your name:",
    SAVE_FAILED: "The settings could not be saved.",
    YOUR_NAME: "Your name",
    NOTHING_HERE: "Nothing to see here.",
    113: "$0. $1  $2",
    # page 2
    116: "Bubble Game",
}

TEXT['fr'] = {
    0: "Chargement...",
    1: "Continuer",
    YES: "Oui", NO: "Non", RESUME: "Reprendre", RESTART: "Recommencer", QUIT: "Quitter",
    7: "OK",
    8: "Retour",
    9: "Effacer",
    10: "OK",
    11: "Menu",
    SOUND: "Son", TIPS: "Astuces", LANGUAGE: "Langue", PAUSED: "Pause",
    16: "Sortir",
    PLAY: "Jouer", MORE: "Suite", START: "Commencer",
    20: "Passer",
    21: "Son : oui",
    22: "Son : non",
    23: "Astuces : oui",
    24: "Astuces : non",
    OPTIONS: "Options", HELP: "Aide", ABOUT: "À propos", EXIT: "Quitter", PRACTICE: "Entraînement",
    ACHIEVEMENTS: "Succès", HIGHSCORES: "Meilleurs scores", NEWGAME: "Nouvelle partie",
    SELECTLEVEL: "Choisir un niveau", MAINMENU: "Menu principal",
    35: "Visez avec Gauche et Droite, ou 4 et 6. Tirez avec la touche de tir ou 5.\n"
        "Alignez trois bulles ou plus de la même couleur pour les éclater. Les bulles qui ne "
        "tiennent plus tombent.\n"
        "Videz le plateau avant que les bulles n'atteignent la zone de danger.\n"
        "Certains tirs se règlent plus haut ou plus bas avec Haut et Bas.\n"
        "La touche de droite met le jeu en pause.",
    RESET: "Réinitialiser", ERASE: "Tout effacer",
    38: "Gros éclat", 39: "Combo", 40: "Tir habile", 41: "Avalanche", 42: "Gros joueur",
    43: "Réaction en chaîne", 44: "Chute libre", 45: "Tireur d'élite", 46: "Triplé",
    47: "Fan de vert", 48: "Gros score", 49: "Rebonds", 50: "Longue chaîne", 51: "Roi du tournis",
    52: "Main sûre",
    53: "Niveau $0",
    54: "Éclatez sept bulles en un tour.",
    55: "Faites un combo de cinq.",
    56: "Réussissez un tir habile.",
    57: "Retirez quatorze bulles en un tour.",
    58: "Atteignez 150000 points au total.",
    59: "Touchez cinq fois de suite.",
    60: "Faites tomber des bulles du plateau.",
    61: "Finissez un niveau sans rater.",
    62: "Marquez trois fois en un tour.",
    63: "Tirez cent bulles vertes.",
    64: "Marquez 15000 points en un niveau.",
    65: "Faites rebondir un tir quatre fois.",
    66: "Enchaînez dix éclats.",
    67: "Finissez un niveau tournant avec brio.",
    68: "Jouez cinq tours sûrs de suite.",
    69: "Bienvenue !\n"
        "Visez avec Gauche et Droite et tirez avec la touche de tir.\n"
        "Alignez trois bulles ou plus de la même couleur pour les éclater.\n"
        "Videz le plateau pour gagner le niveau.",
    70: "Sept bulles en un tour !",
    71: "Un combo de cinq !",
    72: "Quel tir habile !",
    73: "Quatorze bulles en un tour !",
    74: "150000 points au total !",
    75: "Cinq de suite !",
    76: "Des bulles sont tombées !",
    77: "Un niveau sans rater !",
    78: "Trois fois en un tour !",
    79: "Cent bulles vertes !",
    80: "15000 points en un niveau !",
    81: "Quatre rebonds !",
    82: "Dix éclats en chaîne !",
    83: "Niveau tournant fini avec brio !",
    84: "Cinq tours sûrs !",
    85: "Succès !",
    86: "Le son est coupé",
    87: "Le son est activé",
    ASK_SOUND: "Activer le son ?",
    PRESS_START: "Appuyez sur Commencer",
    GAME_TITLE: "Jeu de bulles",
    91: "Quitter",
    NORMAL_LEVELS: "Niveaux normaux",
    SPIN_LEVELS: "Niveaux tournants",
    94: "Langue",
    95: "$0\nVersion $1\n$2\n\nUn jeu de réflexion où l'on éclate des bulles.",
    SCROLL_LEVELS: "Niveaux défilants",
    NO_SPIN: "Aucun niveau tournant n'est encore débloqué.",
    NO_SCROLL: "Aucun niveau défilant n'est encore débloqué.",
    NOT_EARNED: "Pas encore obtenu",
    ASK_EXIT: "Quitter le jeu ?",
    ASK_ERASE: "Effacer la progression, les succès et les meilleurs scores ?",
    ASK_NEWGAME: "Commencer une nouvelle partie ? Votre progression sera perdue.",
    ENTER_NAME: "Entrez votre nom :",
    SAVE_FAILED: "Les réglages n'ont pas pu être enregistrés.",
    YOUR_NAME: "Votre nom",
    NOTHING_HERE: "Rien à voir ici.",
    113: "$0. $1  $2",
    116: "Jeu de bulles",
}

# Tips: title (line 148 + k, id 131220 + k) and text (line 120 + k, id 131192 + k). Titles 1..7
# are also the one-line messages shown when a power bubble is used.
TIPS_TEXT = {
    'en': [
        ("Welcome", "Aim with Left and Right, fire with the fire key. Match three of a colour to pop them."),
        ("Ghost bubble!", "Hit a ghost bubble to load it. A ghost shot slips past what would stop others."),
        ("Full guide!", "For the next three shots the whole aiming path is shown."),
        ("Power bubble!", "Hit a power bubble to load it into your launcher."),
        ("Mega bubble!", "Hit a mega bubble to load it into your launcher."),
        ("Wild bubble!", "A wild bubble matches any colour."),
        ("Lob shots!", "For the next three shots, aim higher or lower with Up and Down."),
        ("Super bubble!", "Hit a super bubble to load it into your launcher."),
        ("Spinning level", "The field turns when your shots hit it. Plan each shot."),
        ("Scrolling level", "New rows come down from the top. Keep the field low."),
        ("Ghost bubbles", "Some bubbles carry a ghost shot. Hit them to use it."),
        ("Marked bubbles", "Marked bubbles need a second hit before they pop."),
        ("Special bubbles", "Some bubbles hold a surprise. Hit them and see."),
        ("Boss", "A boss guards this level. Keep hitting it to wear it down."),
        ("Linked bubbles", "Linked bubbles go together. Free one and the other follows."),
        ("Mines", "Mines go off when they are hit. Keep your bubbles clear."),
        ("Caves", "Bubbles come out of caves. Keep an eye on them."),
        ("Satellites", "Satellites circle the field. Time your shots."),
        ("Caves", "Bubbles can fall into caves and be lost."),
        ("Jellyfish", "Jellyfish drift across the field and block your shots."),
        ("Wormholes", "A shot that enters a wormhole comes out of its twin."),
        ("Pop!", "Some objects burst when they are hit."),
        ("Spare bubble", "You can keep a bubble in reserve and use it later."),
        ("Good aim", "Bounce shots off the walls to reach hidden spots."),
        ("Rubber", "Rubber blocks bounce your shots back."),
        ("Keep going", "Every level cleared opens the next one."),
        ("Lumps", "Lumps do not match any colour. Drop them by freeing what holds them."),
        ("Have fun", "Good luck!"),
    ],
    'fr': [
        ("Bienvenue", "Visez avec Gauche et Droite, tirez avec la touche de tir. Alignez trois bulles d'une couleur pour les éclater."),
        ("Bulle fantôme !", "Touchez une bulle fantôme pour la charger. Un tir fantôme passe là où les autres s'arrêtent."),
        ("Guide complet !", "Pendant trois tirs, toute la trajectoire est affichée."),
        ("Bulle puissante !", "Touchez une bulle puissante pour la charger dans le lanceur."),
        ("Méga bulle !", "Touchez une méga bulle pour la charger dans le lanceur."),
        ("Bulle joker !", "Une bulle joker va avec toutes les couleurs."),
        ("Tirs en cloche !", "Pendant trois tirs, visez plus haut ou plus bas avec Haut et Bas."),
        ("Super bulle !", "Touchez une super bulle pour la charger dans le lanceur."),
        ("Niveau tournant", "Le plateau tourne quand vos tirs le touchent. Prévoyez chaque tir."),
        ("Niveau défilant", "De nouvelles rangées descendent du haut. Gardez le plateau bas."),
        ("Bulles fantômes", "Certaines bulles portent un tir fantôme. Touchez-les pour l'utiliser."),
        ("Bulles marquées", "Les bulles marquées doivent être touchées deux fois."),
        ("Bulles spéciales", "Certaines bulles cachent une surprise. Touchez-les pour voir."),
        ("Boss", "Un boss garde ce niveau. Touchez-le encore et encore pour l'user."),
        ("Bulles liées", "Les bulles liées vont ensemble. Libérez l'une et l'autre suit."),
        ("Mines", "Les mines explosent quand on les touche. Éloignez vos bulles."),
        ("Grottes", "Des bulles sortent des grottes. Surveillez-les."),
        ("Satellites", "Les satellites tournent autour du plateau. Choisissez le bon moment."),
        ("Grottes", "Des bulles peuvent tomber dans les grottes et être perdues."),
        ("Méduses", "Les méduses traversent le plateau et bloquent vos tirs."),
        ("Trous de ver", "Un tir qui entre dans un trou de ver ressort par son jumeau."),
        ("Pop !", "Certains objets éclatent quand on les touche."),
        ("Bulle de réserve", "Vous pouvez garder une bulle en réserve pour plus tard."),
        ("Bien visé", "Faites rebondir vos tirs sur les murs pour atteindre les coins cachés."),
        ("Caoutchouc", "Les blocs de caoutchouc renvoient vos tirs."),
        ("Continuez", "Chaque niveau gagné ouvre le suivant."),
        ("Grumeaux", "Les grumeaux n'ont pas de couleur. Faites-les tomber en libérant ce qui les tient."),
        ("Amusez-vous", "Bonne chance !"),
    ],
}

# Story: line 176 (id 131248) is the level-0 intro, paged by the game; lines 187..239 (ids
# 131259..131311) are the per-level pages named in levelStories; line 244 (131316) the ending.
STORY = {
    'en': {
        176: "Far away, in a quiet valley, lived the bubbles of every colour. One morning a "
             "strange wind blew many of them away, over the hills, across the sea and up to the "
             "stars.\n"
             "Now it is up to you to bring them home, one shot at a time.",
        244: "At last every bubble is back home in the quiet valley. The wind is calm and the "
             "sky is clear.\n"
             "Thank you for playing!",
        'lines': [
            "Look at all those bubbles! We have to get through.",
            "Stay close to me and aim well.",
            "The hills are full of strangers. Be careful.",
            "Do not worry. We are faster than they are.",
            "I can see the sea from here!",
            "Then we are on the right road.",
            "Who goes there?",
            "Just travellers on the way home.",
            "The sand keeps moving under my feet.",
            "Keep going. The coast is near.",
            "Something big is waiting ahead.",
            "We will face it together.",
            "The path turns and turns.",
            "Hold on tight!",
            "The water is rising!",
            "Then we swim. Follow me.",
            "It is so dark down here.",
            "Stay by my side.",
            "Did you hear that?",
            "It is only the waves.",
            "What a strange fish.",
            "Leave it alone and keep moving.",
            "I am getting tired.",
            "Just a little further.",
            "The current is pulling us away!",
            "Aim for the gap!",
            "Look, bubbles of our colour!",
            "Our friends! We found them!",
            "The sea is behind us now.",
            "And the stars are ahead.",
            "How do we get up there?",
            "We float, of course.",
            "It is cold up here.",
            "Keep moving and you will stay warm.",
            "So many lights!",
            "Do not get lost among them.",
            "Something shines in the dark.",
            "Careful, it could be a trap.",
            "Who dares to enter my sky?",
            "Only bubbles who want to go home.",
            "We are almost there.",
            "I can feel the wind of the valley.",
            "One more push!",
            "Together we can do it.",
            "The wind has stopped.",
            "Then this is the last step.",
            "Home is just below us!",
            "Let us go home.",
            "Thank you for helping us.",
            "We could not have done it alone.",
            "The valley is waiting.",
            "Let us not keep it waiting.",
            "Hurray!",
        ],
    },
    'fr': {
        176: "Très loin, dans une vallée tranquille, vivaient des bulles de toutes les couleurs. "
             "Un matin, un vent étrange en emporta beaucoup, par-dessus les collines, à travers "
             "la mer et jusqu'aux étoiles.\n"
             "À vous de les ramener, un tir après l'autre.",
        244: "Enfin, toutes les bulles sont rentrées dans la vallée tranquille. Le vent est calme "
             "et le ciel est clair.\n"
             "Merci d'avoir joué !",
        'lines': [
            "Regarde toutes ces bulles ! Il faut passer.",
            "Reste près de moi et vise bien.",
            "Les collines sont pleines d'inconnus. Prudence.",
            "Ne t'en fais pas. Nous sommes plus rapides.",
            "Je vois la mer d'ici !",
            "Alors nous sommes sur la bonne route.",
            "Qui va là ?",
            "De simples voyageurs qui rentrent chez eux.",
            "Le sable bouge sous mes pieds.",
            "Continue. La côte est proche.",
            "Quelque chose de gros nous attend.",
            "Nous y ferons face ensemble.",
            "Le chemin tourne sans cesse.",
            "Tiens bon !",
            "L'eau monte !",
            "Alors nageons. Suis-moi.",
            "Il fait si noir ici.",
            "Reste à mes côtés.",
            "Tu as entendu ?",
            "Ce ne sont que les vagues.",
            "Quel drôle de poisson.",
            "Laisse-le et avançons.",
            "Je commence à être fatigué.",
            "Encore un petit effort.",
            "Le courant nous emporte !",
            "Vise le passage !",
            "Regarde, des bulles de notre couleur !",
            "Nos amis ! Nous les avons trouvés !",
            "La mer est derrière nous.",
            "Et les étoiles sont devant.",
            "Comment monter là-haut ?",
            "En flottant, bien sûr.",
            "Il fait froid ici.",
            "Bouge et tu auras chaud.",
            "Que de lumières !",
            "Ne te perds pas parmi elles.",
            "Quelque chose brille dans le noir.",
            "Attention, c'est peut-être un piège.",
            "Qui ose entrer dans mon ciel ?",
            "Des bulles qui veulent rentrer chez elles.",
            "Nous y sommes presque.",
            "Je sens le vent de la vallée.",
            "Encore un effort !",
            "Ensemble, nous y arriverons.",
            "Le vent s'est arrêté.",
            "Alors c'est la dernière étape.",
            "La maison est juste en dessous !",
            "Rentrons chez nous.",
            "Merci de nous avoir aidés.",
            "Seuls, nous n'aurions pas réussi.",
            "La vallée nous attend.",
            "Ne la faisons pas attendre.",
            "Hourra !",
        ],
    },
}

# Results screen and dialogs (page 2).
RESULTS = {
    'en': {245: "Level score", 246: "Total score", 247: "Drop bonus", 248: "Shroud bonus",
           249: "Treasure bonus", 250: "Chain bonus", 256: "Rows to spare", 258: "Results",
           259: "Level complete!", 260: "The bubbles got through. Try again?"},
    'fr': {245: "Score du niveau", 246: "Score total", 247: "Bonus de chute",
           248: "Bonus de voile", 249: "Bonus trésor", 250: "Bonus de chaîne",
           256: "Rangées restantes", 258: "Résultats", 259: "Niveau réussi !",
           260: "Les bulles sont passées. Réessayer ?"},
}

PAGE2_LAST = 260


def build_lines(lang):
    t = dict(TEXT[lang])
    for k, (title, body) in enumerate(TIPS_TEXT[lang]):
        t[148 + k] = title
        t[120 + k] = body
    s = STORY[lang]
    t[176] = s[176]
    t[244] = s[244]
    for i, line in enumerate(s['lines']):
        t[187 + i] = line
    t.update(RESULTS[lang])
    total = PAGE2_LAST + 1
    lines = []
    for i in range(total):
        lines.append(t.get(i, ""))
    return lines


def utf(s):
    b = s.encode('utf-8')  # no NULs or supplementary characters, so this is modified UTF-8 too
    return struct.pack('>H', len(b)) + b


def write_text(lang):
    lines = build_lines(lang)
    counts = [PAGE0, PAGE1, len(lines) - PAGE0 - PAGE1]
    out = bytes([len(counts)]) + b''.join(struct.pack('>h', c) for c in counts)
    out += b''.join(utf(s) for s in lines)
    with open(os.path.join(OUT, 'text_%s.utf8' % lang), 'wb') as f:
        f.write(out)
    return lines


def write_langs(langs):
    out = struct.pack('>h', 2 * len(langs))
    for name, code in langs:
        out += utf(name) + utf(code)
    with open(os.path.join(OUT, 'langs.utf8'), 'wb') as f:
        f.write(out)


# ---------------------------------------------------------------------------------------------
# Menu graphs (.twe). A frame is a short[] of node records; the loader reads, per node:
# s16 kind, s16 action, u8 flags, s8 int field (+22), s8 left op [s32 label id], s8 right op
# [s32 label id], then a tail by kind: 2 = u8 layout, u8 count, s16 child offsets; 3 = s32 text
# id, s16 anchor; 4 = u8, u8 anchor (low byte first); 25 = the 3 tail then u8 keyset;
# 1 = s16 record size. Sizes in shorts: 30 + children, 30, 27, 33, and the given size.
# Ops: 0 pass to the parent, -3 none, -1 run the node's action (handleSoftKey), -2 send fire,
# -5 scroll, any other value opens that frame.
# Flags: 0x01 visible, 0x02 enabled, 0x04 updated every frame, 0x08 focusable, 0x20 keeps clear
# of the soft-key bar, 0x40 focus wraps round.
# ---------------------------------------------------------------------------------------------
NONE = (-3, None)


def tid(line):
    """Text id of a global line number (the graphs name texts by line)."""
    if line is None:
        return -1
    page = 0 if line < PAGE0 else 1 if line < PAGE0 + PAGE1 else 2
    return page << 16 | line


ITEM = 0x0B  # visible, enabled, focusable

# Actions with no handler anywhere: used for plain texts and containers.
A_TEXT, A_ROOT, A_COLUMN, A_MENU = 10, 150, 151, 77


class Node:
    def __init__(self, kind, action, flags, left=(0, None), right=(0, None)):
        self.kind, self.action, self.flags = kind, action, flags
        self.left, self.right = left, right
        self.children = []
        self.offset = None

    def size(self):
        raise NotImplementedError

    def head(self):
        b = struct.pack('>hhBb', self.kind, self.action, self.flags, 0)
        for op, line in (self.left, self.right):
            b += struct.pack('>b', op)
            if op != 0 and op != -3:
                b += struct.pack('>i', tid(line))
        return b


class Box(Node):
    def __init__(self, action, flags, layout, children, left=(0, None), right=(0, None)):
        Node.__init__(self, 2, action, flags, left, right)
        self.layout, self.children = layout, children

    def size(self):
        return 30 + len(self.children)

    def tail(self):
        b = struct.pack('>BB', self.layout, len(self.children))
        return b + b''.join(struct.pack('>h', c.offset) for c in self.children)


class Text(Node):
    def __init__(self, line, action=A_TEXT, flags=0x01, anchor=3, left=(0, None), right=(0, None)):
        Node.__init__(self, 3, action, flags, left, right)
        self.line, self.anchor = line, anchor

    def size(self):
        return 30

    def tail(self):
        return struct.pack('>ih', tid(self.line), self.anchor)


class Input(Text):
    def __init__(self, action, flags, keyset, anchor=3, left=(0, None), right=(0, None)):
        Text.__init__(self, None, action, flags, anchor, left, right)
        self.kind, self.keyset = 25, keyset

    def size(self):
        return 33

    def tail(self):
        return Text.tail(self) + struct.pack('>B', self.keyset)


class Image(Node):
    def __init__(self, action, flags=0x01, anchor=3):
        Node.__init__(self, 4, action, flags)
        self.anchor = anchor

    def size(self):
        return 27

    def tail(self):
        return struct.pack('>BB', self.anchor & 0xFF, self.anchor >> 8)


class Pad(Node):
    """A record no container links to; it only moves the next record to a fixed offset."""
    def __init__(self, n):
        Node.__init__(self, 1, 0, 0)
        self.n = n

    def size(self):
        return self.n

    def tail(self):
        return struct.pack('>h', self.n)


def walk(node):
    yield node
    for c in node.children:
        for n in walk(c):
            yield n


def frame(root, fixed=None, order=None):
    """Lays the records out in tree order (or the given order), padding so that each node in
    fixed lands on its offset. Returns the frame bytes."""
    fixed = fixed or {}
    nodes = order if order is not None else list(walk(root))
    assert nodes[0] is root
    recs = []
    at = 0
    for n in nodes:
        if n in fixed:
            gap = fixed[n] - at
            assert gap == 0 or gap >= 18, (gap, fixed[n])
            if gap:
                p = Pad(gap)
                p.offset = at
                recs.append(p)
                at += gap
        n.offset = at
        recs.append(n)
        at += n.size()
    for n in walk(root):
        assert n.offset is not None
    body = b''.join(r.head() + r.tail() for r in recs)
    return struct.pack('>hh', 0, at) + body


def screen(title, body, right=(0, None), left=(0, None), bg=0):
    """Background picture under a column: the title on top, the body below it taking the rest of
    the height (layout 3), clear of the soft-key bar."""
    col = Box(A_COLUMN, 0x21, 3, [title, body], left, right)
    return Box(A_ROOT, 0x01, 1, [Image(bg), col])


def title_text(line, flags=0x01, left=(0, None), right=(0, None)):
    # Anchor bit 0x80 draws the title bar of the menu skin behind the text.
    return Text(line, A_TEXT, flags, 0x80 | 3, left, right)


def menu_list(items, flags=0x41, left=(0, None), right=(0, None)):
    return Box(A_MENU, flags, 2, items, left, right)


def item(line, action, left):
    return Text(line, action, ITEM, 3, left)


def notice(title_id, text_id, action, left, right, flags=ITEM):
    return screen(title_text(title_id), Text(text_id, action, flags, 3, left, right))


def main_graph():
    frames = {}
    back4 = (4, 8)

    # 1: sound prompt. Action 8 sets the sound from the focused node (184 = yes) and moves on;
    # its soft key must send fire (-2), as -1 on action 8 would close the game.
    yes = item(YES, 8, (-2, YES))
    no = item(NO, 8, (-2, NO))
    lst = menu_list([yes, no])
    root = screen(title_text(ASK_SOUND), lst)
    frames[1] = frame(root, {yes: 184, no: 214})

    # 2: opened only by advancePhase; a plain notice back to the menu.
    frames[2] = frame(notice(PAUSED, NOTHING_HERE, A_TEXT, (4, 7), NONE))

    # 3: title. The root (action 16, updated every frame) blinks node 90 for 10 s; node 63 is
    # the picture that finishScript clears when the title is left. The prompt sits in a stack
    # kept clear of the soft-key bar, anchored to its bottom.
    name = Text(GAME_TITLE, A_TEXT, 0x01, 0x11)
    pic = Image(18)
    prompt = Text(PRESS_START, A_TEXT, ITEM, 0x21, (4, START), NONE)
    low = Box(A_COLUMN, 0x21, 1, [prompt])
    root = Box(16, 0x05, 1, [pic, name, low])
    frames[3] = frame(root, {pic: 63, prompt: 90}, [root, name, pic, prompt, low])

    # 4: main menu. 25 is shown while no player name is stored, 27 and 24 once there is one.
    items = [
        item(1, 19, (-2, 1)),
        item(NEWGAME, 25, (-2, NEWGAME)),
        item(NEWGAME, 27, (-2, NEWGAME)),
        item(SELECTLEVEL, 24, (-2, SELECTLEVEL)),
        item(PRACTICE, A_TEXT, (5, PRACTICE)),
        item(OPTIONS, A_TEXT, (11, OPTIONS)),
        item(ACHIEVEMENTS, A_TEXT, (12, ACHIEVEMENTS)),
        item(HIGHSCORES, A_TEXT, (13, HIGHSCORES)),
        item(HELP, A_TEXT, (14, HELP)),
        item(ABOUT, A_TEXT, (15, ABOUT)),
        item(EXIT, A_TEXT, (16, EXIT)),
    ]
    frames[4] = frame(screen(title_text(MAINMENU), menu_list(items, left=NONE, right=NONE)))

    # 5: practice by level type (board mode 0, 1, 2).
    items = [item(NORMAL_LEVELS, 37, (-2, NORMAL_LEVELS)), item(SPIN_LEVELS, 38, (-2, SPIN_LEVELS)),
             item(SCROLL_LEVELS, 39, (-2, SCROLL_LEVELS))]
    frames[5] = frame(screen(title_text(PRACTICE), menu_list(items, left=NONE, right=back4)))

    # 6 / 7: no level of type 1 / 2 unlocked yet.
    frames[6] = frame(notice(PRACTICE, NO_SPIN, A_TEXT, NONE, (5, 8)))
    frames[7] = frame(notice(PRACTICE, NO_SCROLL, A_TEXT, NONE, (5, 8)))

    # 8: not opened by the code.
    frames[8] = frame(notice(MAINMENU, NOTHING_HERE, A_TEXT, NONE, back4))

    # 9: achievement detail: name (54), ribbon (56), description (57, drawn on a panel, taking
    # the height left between the ribbon and the "not earned" line (-5) at the bottom).
    desc = Text(None, 57, ITEM, 3, NONE, (12, 8))
    rest = Box(A_COLUMN, 0x01, 4, [desc, Text(NOT_EARNED, -5, 0x01, 3)])
    body = Box(A_COLUMN, 0x01, 3, [Image(56, 0x01, 3), rest])
    frames[9] = frame(screen(Text(None, 54, 0x01, 0x80 | 3), body))

    # 10: level list, its list at 121 (startScript searches it for the current level). Locked
    # levels lose the enabled flag and their soft key (renderCommand / setCurrentNode).
    levels = [item(None, 1, (-2, PLAY)) for _ in range(45)]
    lst = menu_list(levels, left=NONE, right=back4)
    frames[10] = frame(screen(title_text(SELECTLEVEL), lst), {lst: 121})

    # 11: options. 66 (language) is shown only with more than one language.
    items = [item(None, 67, (-2, SOUND)), item(None, 68, (-2, TIPS)),
             item(LANGUAGE, 66, (-2, LANGUAGE)), item(ERASE, A_TEXT, (17, RESET))]
    frames[11] = frame(screen(title_text(OPTIONS), menu_list(items, left=NONE, right=back4)))

    # 12: achievements list; the left soft key names the focused achievement.
    items = [item(None, 2, (-2, 38 + i)) for i in range(15)]
    frames[12] = frame(screen(title_text(ACHIEVEMENTS), menu_list(items, left=NONE, right=back4)))

    # 13: high-score table, rows filled by action 3 from their index.
    rows = [Text(None, 3, 0x01, 3) for _ in range(10)]
    frames[13] = frame(screen(title_text(HIGHSCORES, ITEM, NONE, back4),
                              Box(A_COLUMN, 0x01, 2, rows)))

    # 14: help (action 145 fills in text 35); -5 scrolls while there is more.
    frames[14] = frame(notice(HELP, None, 145, (-5, MORE), back4))

    # 15: about (action 100: name, version and vendor of the MIDlet).
    frames[15] = frame(notice(ABOUT, None, 100, NONE, back4))

    # 16: exit. -1 on action 104 ends the game loop, which saves and closes the MIDlet.
    frames[16] = frame(notice(EXIT, ASK_EXIT, 104, (-1, YES), (4, NO)))

    # 17: erase all. -1 on action 73 restores the default scores, clears progress and saves.
    frames[17] = frame(notice(RESET, ASK_ERASE, 73, (-1, YES), (11, NO)))

    # 18, 19: not opened by the code.
    frames[18] = frame(notice(MAINMENU, NOTHING_HERE, A_TEXT, NONE, back4))
    frames[19] = frame(notice(MAINMENU, NOTHING_HERE, A_TEXT, NONE, back4))

    # 20: new game while a name is stored. -1 on action 107 resets progress and opens 21.
    frames[20] = frame(notice(NEWGAME, ASK_NEWGAME, 107, (-1, YES), (4, NO)))

    # 21: name entry. The input (action 112, letters) sets its own soft keys while it holds
    # text: OK stores the name and opens the level list, Delete removes a letter.
    inp = Input(112, 0x0F, 1, 3)
    body = Box(A_COLUMN, 0x01, 2, [Text(ENTER_NAME, A_TEXT, 0x01, 3), inp], NONE, back4)
    frames[21] = frame(screen(title_text(NEWGAME), body))

    # 22: settings could not be saved.
    frames[22] = frame(notice(SOUND, SAVE_FAILED, A_TEXT, (3, 7), NONE))
    return 1, [frames[i] for i in range(1, 23)]


def pause_graph():
    # Frame 23, drawn flat (no skins). The root's seventh child (index 6, at offset 36) is a
    # hidden resume node: after a system pause during level loading the code focuses offset 29,
    # which is inside the root record; from there the soft keys reach offset 36's node.
    # The first record after the root is a container so that offsets 48 and 50 read op 0.
    head = Box(A_COLUMN, 0x01, 2, [Text(PAUSED, A_TEXT, 0x01, 3)])
    items = [
        Text(RESUME, 120, ITEM, 3, (-2, RESUME)),
        Text(RESTART, 128, ITEM, 3, (-1, RESTART)),
        Text(None, 122, ITEM, 3, (-2, SOUND)),
        Text(None, 123, ITEM, 3, (-2, TIPS)),
        Text(QUIT, 131, ITEM, 3, (-1, QUIT)),
    ]
    hidden = Text(RESUME, 119, 0x00, 3, (-1, RESUME), (0, None))
    root = Box(119, 0x01, 2, [head] + items + [hidden], NONE, (-1, RESUME))
    data = frame(root)
    assert root.size() == 37 and head.offset == 37 and hidden.offset != 36
    return 23, [data]


def write_graph(name, base_frames):
    base, frames = base_frames
    out = struct.pack('>BB', base, len(frames)) + b''.join(frames)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    langs = [("English", "en"), ("Français", "fr")]
    write_langs(langs)
    chars = set()
    for _, code in langs:
        for s in write_text(code):
            chars.update(s)
    write_graph('MainMenuGraph.twe', main_graph())
    write_graph('PauseMenuGraph.twe', pause_graph())
    print('characters used:', ''.join(sorted(c for c in chars if ord(c) > 126 or c == '\n')))


if __name__ == '__main__':
    main()
