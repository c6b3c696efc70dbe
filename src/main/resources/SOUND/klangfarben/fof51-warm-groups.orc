; Grappofof, warm und voll: runde Formantkörner je Ton, mit Hall
; i1/i7 je Korn: p4 Hz, p5 Dynamik 0–90, p6 Panorama 0–1, p7 Farblage 0–1, p8 Kornlänge,
; p9 Gruppe, p10 Korn der Gruppe, p11 Körner der Gruppe, p12 Dauer des Tons, p13 Bahn,
; mit Hell/Dunkel p14/p15 Formant am Anfang und Ende des Korns (Hz), mit Raum dazu p16/p17/p18 Panorama
; am Anfang, in der Mitte und am Ende, p19 Farbstärke und p20 Raum (1); fehlende Felder sind 0
; i99: Summe
sr = 48000
ksmps = 32
nchnls = 2
0dbfs = 1

giMixGain init @MIX_GAIN@
giWarm init @WARM_GAIN@
giSine ftgen 0, 0, 8192, 10, 1
giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5
gaFofL init 0
gaFofR init 0

instr 1, 7
  iPegel = ampdb((limit(p5, 0, 90) - 90)*@DB_SLOPE@)
  ; Formant aus der Farblage: 150 Hz (dunkel) bis 2500 Hz (hell)
  iForm = 150*exp(p7*log(50/3))
  kForm expseg (p14 > 0 ? p14 : iForm), p8, (p15 > 0 ? p15 : iForm)
  iPan = limit(p6, 0, 1)
  kPan linseg (p20 == 1 ? p16 : iPan), p8*0.5, (p20 == 1 ? p17 : iPan), p8*0.5, (p20 == 1 ? p18 : iPan)
  ; ein Korn: Pulse auf dem Ton, in der Farbe des Formants, über die Kornlänge ein- und ausgeblendet
  aEnv linseg 0, p8*0.45, 1, p8*0.55, 0
  aKorn fof iPegel*2/sqrt(max(1, p4*0.035)), p4, kForm, 0, 40, 0.002, 0.035, 0.015, 200, giSine, giRise, p3
  aL, aR pan2 aKorn*aEnv*giMixGain, kPan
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
