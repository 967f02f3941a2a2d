package com.torsazo.ticaudio.convert
