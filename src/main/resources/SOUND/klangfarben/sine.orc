; Sinus – weich: ein reiner Sinuston, weich ein- und ausgeblendet
; p4 Hz, p5 Dynamik 0–90 dB (90 = voll), p6 Panorama 0–1; mit Legato p7/p8 Ein-/Ausblendung in s
sr = 44100
ksmps = 32
nchnls = 2
0dbfs = 1

instr 1, 7
  iFreq = p4
  iDur = p3
  iLevel = ampdb(limit(p5, 0, 90) - 90)*giMixGain*0.3
  iPan limit p6, 0, 1
  iAttack = min(0.045, iDur*0.25)
  iRelease = min(0.09, iDur*0.25)
  aShape linseg 0, iAttack, 1, iDur-iAttack-iRelease, 1, iRelease, 0
  aEnv = 0.5 - 0.5*cos(3.141592653589793*aShape)
  aSig poscil iLevel, iFreq
  aL, aR pan2 aSig*aEnv, iPan
  outs aL, aR
endin
