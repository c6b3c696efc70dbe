; Grappofof · Gruppen mit Klang und Raum: Farbe und Ort der Körner wandern
; i1/i7 je Korn: p4 Hz, p5 Dynamik 0–90, p6 Panorama 0–1, p7 Farblage 0–1, p8 Kornlänge,
; p9 Gruppe, p10 Korn der Gruppe, p11 Körner der Gruppe, p12 Dauer des Tons, p13 Bahn,
; p14/p15 Formant am Anfang und Ende des Korns (Hz), p16/p17/p18 Panorama am Anfang, in der Mitte
; und am Ende, p19 Farbstärke (0 aus, 1 dezent, 2 deutlich, 3 stark), p20 Raum (0/1)
; i99: Summe
sr = 48000
ksmps = 32
nchnls = 2
0dbfs = 1

giMixGain init @MIX_GAIN@
giSine ftgen 0, 0, 8192, 10, 1
giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5
gaFofL init 0
gaFofR init 0

instr 1, 7
  iPegel = ampdb((limit(p5, 0, 90) - 90)*@DB_SLOPE@)
  kForm expseg p14, p8, p15
  kPan linseg p16, p8*0.5, p17, p8*0.5, p18
  ; ein Korn: Pulse auf dem Ton, in der Farbe des Formants, über die Kornlänge ein- und ausgeblendet
  aEnv linseg 0, p8*0.3, 1, p8*0.7, 0
  aKorn fof iPegel/sqrt(max(1, p4*0.02)), p4, kForm, 0, 60, 0.002, 0.02, 0.007, 200, giSine, giRise, p3
  aL, aR pan2 aKorn*aEnv*giMixGain, kPan
  gaFofL = gaFofL + aL
  gaFofR = gaFofR + aR
endin

instr 99
  outs gaFofL, gaFofR
  clear gaFofL, gaFofR
endin
