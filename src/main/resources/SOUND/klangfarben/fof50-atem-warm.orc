; Soffofio · Atem, warm: jede Bahn atmet – lange, weich anschwellende Körner auf dem Ton, mit Hall
; i1/i7: p4 Hz, p5 Dynamik 0–90, p6 Panorama 0–1, p7 Bahn, p8 Lage 0–1, p9 Atemzüge/s
; i20: eine Bahn – p4 Bahn, p5 Lage, p6 Panorama zu Beginn; i99: Hall und weiche Grenze
sr = 48000
ksmps = 32
nchnls = 2
0dbfs = 1

giMixGain init @MIX_GAIN@
giWarm init @WARM_GAIN@
giSine ftgen 0, 0, 8192, 10, 1
giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5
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
  kPegel portk kPegel, 0.08
  kLage portk kLage, 0.1, p5
  kPan portk kPan, 0.1, p6
  ; ein Atemzug schwillt über fast die halbe Länge an; hohe Lagen atmen kürzer
  kDauer = limit(1.6/kRate, 0.3, 2.5)*(1.2 - 0.4*kLage)
  aAtem fof kPegel*0.4, kRate, kHz, 0, 0, kDauer*0.45, kDauer, kDauer*0.5, 20, giSine, giRise, p3
  aL, aR pan2 aAtem*giMixGain, kPan
  gaFofL = gaFofL + aL
  gaFofR = gaFofR + aR
endin

instr 99
  aRevL, aRevR reverbsc gaFofL, gaFofR, 0.85, 9000
  aMixL = (gaFofL + aRevL*0.35)*giWarm
  aMixR = (gaFofR + aRevR*0.35)*giWarm
  outs 0.95*tanh(aMixL/0.95), 0.95*tanh(aMixR/0.95)
  clear gaFofL, gaFofR
endin
