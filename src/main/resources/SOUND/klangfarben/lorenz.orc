; Lorenz – Schmetterlingsbahnen: die Bahn eines Lorenz-Attraktors färbt die Töne metallisch, mit dezentem Hall
; p4 Hz, p5 Dynamik 0–90 dB (90 = voll), p6 Panorama 0–1; mit Legato p7/p8 Ein-/Ausblendung in s
; i2 zieht die Bahn durch das Stück, i99 ist der Hall
sr = 44100
ksmps = 32
nchnls = 2
0dbfs = 1

giSine ftgen 0, 0, 8192, 10, 1
gkLorenzX init 0
gkLorenzY init 0
gkLorenzZ init 0.5
gaLorenzL init 0
gaLorenzR init 0

instr 2
  ; etwa eine Schleife in zwei Sekunden; x und y liegen um ±20 bzw. ±27, z zwischen 0 und 50
  aX, aY, aZ lorenz 10, 28, 2.667, 0.000008, 0.6, 0.6, 0.6, 1
  gkLorenzX = limit(k(aX)/20, -1, 1)
  gkLorenzY = limit(k(aY)/27, -1, 1)
  gkLorenzZ = limit(k(aZ)/50, 0, 1)
endin

instr 1, 7
  iFreq = p4
  iDur = p3
  iLevel = ampdb(limit(p5, 0, 90) - 90)*giMixGain*0.2
  iPan limit p6, 0, 1
  iAttack = min(0.13, iDur*0.25)
  iRelease = min(0.75, iDur*0.25)
  aShape linseg 0, iAttack, 1, iDur-iAttack-iRelease, 1, iRelease, 0
  aEnv = 0.5 - 0.5*cos(3.141592653589793*aShape)
  ; die Bahn verschiebt das Verhältnis der Teiltöne (metallisch) und ihre Stärke
  kRatio = 1.41 + 0.3*gkLorenzX
  kIndex = 0.3 + 1.2*gkLorenzZ
  aSig foscili iLevel, iFreq, 1, kRatio, kIndex, giSine
  kPan = limit(iPan + 0.15*gkLorenzY, 0, 1)
  aL, aR pan2 aSig*aEnv, kPan
  outs aL, aR
  gaLorenzL = gaLorenzL + aL*0.3
  gaLorenzR = gaLorenzR + aR*0.3
endin

instr 99
  aL, aR reverbsc gaLorenzL, gaLorenzR, 0.8, 9000
  outs aL*0.4, aR*0.4
  clear gaLorenzL, gaLorenzR
endin
