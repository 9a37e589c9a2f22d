package com.brivofen.ui.servers
