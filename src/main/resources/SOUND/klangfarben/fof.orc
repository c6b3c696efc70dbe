; FOF – Formantklang (Vocefof): eine Stimme aus drei Formanten des gewählten Vokals
; p4 Hz, p5 Dynamik 0–90 dB (90 = voll), p6 Panorama 0–1; mit Legato p7/p8 Ein-/Ausblendung in s
sr = 44100
ksmps = 32
nchnls = 2
0dbfs = 1

giSine ftgen 0, 0, 8192, 10, 1
giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5

instr 1, 7
  iFund = p4
  iDur = p3
  iLevel = ampdb(limit(p5, 0, 90) - 90)
  iPan limit p6, 0, 1
  ; laut klingt der Vokal etwas heller
  iColor = 0.9 + 0.2*limit(p5, 0, 90)/90
  iGrain = min(0.028, iDur*0.4)
  ; je höher der Ton und je länger das Korn, desto mehr Körner überlagern sich: so bleibt der Pegel gleich
  iPulseGain = 1.6/sqrt(max(1, iFund*iGrain))
  iRise = iGrain*0.15
  iFall = iGrain*0.35
  iForm1 = min(sr*0.43, max(iFund, @FORM1@*iColor))
  iForm2 = min(sr*0.43, max(iFund*1.2, @FORM2@*iColor))
  iForm3 = min(sr*0.43, max(iFund*1.45, @FORM3@*iColor))
  iAttack = min(0.045, iDur*0.25)
  iRelease = min(0.09, iDur*0.25)
  aShape linseg 0, iAttack, 1, iDur-iAttack-iRelease, 1, iRelease, 0
  aEnv = 0.5 - 0.5*cos(3.141592653589793*aShape)
  aF1 fof 0.75, iFund, iForm1, 0, 70, iRise, iGrain, iFall, 200, giSine, giRise, iDur
  aF2 fof 0.30, iFund, iForm2, 0, 100, iRise, iGrain, iFall, 200, giSine, giRise, iDur
  aF3 fof 0.12, iFund, iForm3, 0, 140, iRise, iGrain, iFall, 200, giSine, giRise, iDur
  aClean dcblock2 aF1 + aF2 + aF3
  aL, aR pan2 aClean*aEnv*iLevel*iPulseGain*0.32*giMixGain, iPan
  outs aL, aR
endin
