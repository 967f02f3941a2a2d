package com.torsazo.ticaudio.realtime
