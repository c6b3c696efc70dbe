; Cantofofo · Vokale, sanft und warm: jede Bahn singt auf ihrem Ton einen Vokal, mit Hall
; i1/i7: p4 Hz, p5 Dynamik 0–90, p6 Panorama 0–1, p7 Bahn, p8 Lage 0–1, p9 Körner/s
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
  kPegel portk kPegel, 0.05
  kLage portk kLage, 0.15, p5
  kPan portk kPan, 0.05, p6
  ; tiefe Lage O, mittlere A, hohe I – mit längeren, runderen Körnern als im Modus 3
  kA = limit(kLage*2, 0, 1)
  kI = limit(kLage*2 - 1, 0, 1)
  kForm1 = 450 + 350*kA - 450*kI
  kForm2 = 800 + 350*kA + 550*kI
  kForm3 = 2830 - 30*kA - 100*kI
  kKorn = kPegel*0.15/sqrt(max(1, kHz*0.04))
  a1 fof kKorn, kHz, max(kHz, kForm1*0.8), 0, 50, 0.008, 0.04, 0.015, 200, giSine, giRise, p3
  a2 fof kKorn*0.25, kHz, max(kHz*1.2, kForm2*0.8), 0, 80, 0.008, 0.04, 0.015, 200, giSine, giRise, p3
  a3 fof kKorn*0.05, kHz, max(kHz*1.45, kForm3*0.8), 0, 120, 0.008, 0.04, 0.015, 200, giSine, giRise, p3
  aL, aR pan2 dcblock2(a1 + a2 + a3)*giMixGain, kPan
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
