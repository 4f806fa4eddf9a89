var classpathAsset = true;
