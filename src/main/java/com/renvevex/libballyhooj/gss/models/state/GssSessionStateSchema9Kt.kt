package com.renvevex.libballyhooj.gss.models.state
