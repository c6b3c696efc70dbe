; Bronzofof · Gongkörner: jede Bahn streut Körner der Gongaufnahme, auf ihren Ton gestimmt
; i1/i7: p4 Hz, p5 Dynamik 0–90, p6 Panorama 0–1, p7 Bahn, p8 Lage 0–1, p9 Körner/s
; i20: eine Bahn – p4 Bahn, p5 Lage, p6 Panorama, p7 Körner/s zu Beginn; i99: Summe
sr = 48000
ksmps = 32
nchnls = 2
0dbfs = 1

giMixGain init @MIX_GAIN@
; die Aufnahme (in der CSD eingebettet) und ihr Hauptton
giGong ftgen 0, 0, 0, 1, "@GONG_FILE@", 0, 0, 1
giGongHz init @GONG_HZ@
giWindow ftgen 0, 0, 8192, 20, 2
; je Bahn (0–63) die Werte des klingenden Tons: i1/i7 schreiben, i20 liest
giBahnPegel ftgen 0, 0, 64, -2, 0
giBahnHz ftgen 0, 0, 64, -2, 0
giBahnLage ftgen 0, 0, 64, -2, 0
giBahnPan ftgen 0, 0, 64, -2, 0
giBahnRate ftgen 0, 0, 64, -2, 0
gaFofL init 0
gaFofR init 0

instr 1, 7
  kPegel = ampdb((limit(p5, 0, 90) - 90)*@DB_SLOPE@)
  kHz = p4
  kLage = p8
  kPan = limit(p6, 0, 1)
  kRate = limit(p9, @RATE_LO@, @RATE_HI@)
  tablew kPegel, p7, giBahnPegel
  tablew kHz, p7, giBahnHz
  tablew kLage, p7, giBahnLage
  tablew kPan, p7, giBahnPan
  tablew kRate, p7, giBahnRate
endin

instr 20
  iBahn = p4
  ; der Pegel hält nur, solange ein Ton der Bahn ihn in jedem Zyklus neu schreibt
  kPegel table iBahn, giBahnPegel
  kStill = 0
  tablew kStill, iBahn, giBahnPegel
  kHz table iBahn, giBahnHz
  kLage table iBahn, giBahnLage
  kPan table iBahn, giBahnPan
  kRate table iBahn, giBahnRate
  kPegel portk kPegel, 0.02
  kLage portk kLage, 0.05, p5
  kPan portk kPan, 0.05, p6
  kRate portk kRate, 0.05, p7
  ; hohe Lagen: kürzere Körner; viele gleichzeitige Körner werden leiser
  kDauer = limit(2/kRate, 0.05, 0.5)*(1.2 - 0.6*kLage)
  aKorn syncgrain kPegel/sqrt(max(1, kRate*kDauer)), kRate, kHz/giGongHz, kDauer, 1, giGong, giWindow, 100
  aL, aR pan2 aKorn*giMixGain, kPan
  gaFofL = gaFofL + aL
  gaFofR = gaFofR + aR
endin

instr 99
  outs gaFofL, gaFofR
  clear gaFofL, gaFofR
endin
